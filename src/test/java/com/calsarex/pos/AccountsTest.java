/*
 * Drives the sign-in, customer registration, password reset and log-out screens. Each outcome is
 * checked against alerts, screen text and direct calls to the server. Owner and staff accounts are
 * set up before launch. The reset test captures standard output to pick up the mailed token.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class AccountsTest extends ScreenDriver {
    @Test
    public void signInTakesOwnerToMyShops() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        waitFor("Choose your branch");
        assertTrue(screen().contains("Main Street"));
    }

    @Test
    public void signInRefusesWrongPasswordAndSendsStaffToTheirShop() throws Exception {
        String owner = ownerShop();
        // Adding staff uses the owner's token returned by ownerShop.
        addStaff(owner);
        launch();
        // A wrong password must leave the user on sign-in with an alert before the right password
        // succeeds.
        signIn("staff1", "wrong-pass");
        closeAlert("Invalid username or password");
        signIn("staff1", "staff-pass");
        waitFor("Today's Overview");
        // Staff skip the branch chooser that owners see and land straight on their shop's
        // dashboard.
        assertTrue(screen().contains("CalsaRex  •  Main Street"));
    }

    @Test
    public void customerRegistrationWaitsForApproval() {
        launch();
        tap("Create Customer Account");
        type("Full name", "Cora Customer");
        type("Username", "cora.c");
        type("Email", "cora@example.com");
        type("Mobile", "9876543210");
        type("Password", "cora-pass");
        tap("Submit Registration");
        closeAlert("Await administrator approval");
        // After registering, signing in with the same details is refused until an administrator
        // approves the account.
        signIn("cora.c", "cora-pass");
        waitFor("awaiting approval");
    }

    @Test
    public void registrationChecksEachField() {
        launch();
        tap("Create Customer Account");
        type("Full name", "Cora Customer");
        type("Username", "cor");
        type("Email", "cora@example.com");
        type("Mobile", "9876543210");
        type("Password", "cora-pass");
        tap("Submit Registration");
        // "cor" has 3 characters, one short of the 4 required, so the username is refused first.
        // Once it is fixed, a shop count of 0 is refused next.
        closeAlert("username (4+ characters)");
        type("Username", "cora");
        type("Requested number of shops", "0");
        tap("Submit Registration");
        closeAlert("shop count");
    }

    @Test
    public void passwordRecoveryWithMailedToken() throws Exception {
        // The account is created directly on the server, so the test only drives the reset
        // screens.
        http("POST", "/register", null, new JSONObject().put("full_name", "Cora Customer").put("username", "cora")
                .put("email", "cora@example.com").put("mobile", "98765432").put("password", "old-password").put("shop_limit", 1));
        launch();
        tap("Forgot Password");
        type("Registered email", "cora@example.com");
        // Standard output is swapped while the reset is requested because the token is read from
        // the text printed then. The finally block restores it even if the alert check fails.
        PrintStream console = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));
        try {
            tap("Request Reset Token");
            closeAlert("If this email is registered");
        } finally {
            System.setOut(console);
        }
        // Captures the run of word characters that follows the token label.
        Matcher token = Pattern.compile("token \\(valid 30 minutes\\): (\\w+)").matcher(mail.toString());
        assertTrue(mail.toString(), token.find());
        tap("I Have a Reset Token");
        // The app refuses "too-short" before sending anything with it.
        type("Reset token", "too-short");
        type("New password", "new-password");
        tap("Reset Password");
        closeAlert("Enter a valid reset token");
        type("Reset token", token.group(1));
        tap("Reset Password");
        waitFor("Password updated");
        // A token works once; using it again is refused.
        assertEquals("Reset token is invalid or expired", http("POST", "/reset-password", null,
                new JSONObject().put("token", token.group(1)).put("new_password", "another-pass")).getString("error"));
        // Login now fails only on approval, not on the password, which shows the new password took
        // effect.
        assertTrue(http("POST", "/login", null, new JSONObject().put("username", "cora").put("password", "new-password"))
                .getString("error").contains("awaiting approval"));
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        waitFor("Choose your branch");
        // The session token is kept so the test can try it on the server after logging out.
        String session = app.getSharedPreferences("tt", 0).getString("token", "");
        tap("Log out");
        waitFor("Welcome back");
        // The server may drop the session after the screen changes. The loop polls up to 100 times
        // at 20 ms, about two seconds, until the old token is refused.
        for (int i = 0; i < 100 && !http("GET", "/shops", session, null).has("error"); i++) Thread.sleep(20);
        assertTrue(http("GET", "/shops", session, null).has("error"));
        idle();
        // No dialog may be left showing after log-out.
        assertEquals("", dialog());
    }
}
