package com.calsarex.pos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountsTest extends ScreenDriver {
    @Test
    public void signInTakesOwnerToMyShops() throws Exception {
        ownerShop();
        launch();
        waitFor("Welcome back");
        signIn("owner1", "owner-pass");
        waitFor("Choose your branch");
        assertTrue(screen().contains("Main Street"));
    }
}
