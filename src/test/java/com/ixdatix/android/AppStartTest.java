/*
 * Launches MainActivity and checks the driver button's label. It then taps the client button and
 * expects the stored role to be client and LoginActivity to open with the client registration
 * title.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/** A1, and the README's start command: the app starts at MainActivity and a role is chosen. */
public class AppStartTest extends AppTest {

    @Test
    public void choosingClientStoresRoleAndOpensLogin() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Prints both labels to the test output for a reader; the assertions do not depend on it.
        System.out.println("MainActivity shows: " + ((TextView) main.findViewById(R.id.button_driver)).getText()
                + " | " + ((TextView) main.findViewById(R.id.button_client)).getText());
        assertEquals(string(R.string.driver), text(main, R.id.button_driver));

        tap(main, R.id.button_client);

        assertEquals("client", pref().getUserRole());
        // follow waits for the next started intent and fails if it targets another activity.
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(string(R.string.client_register_title), text(login, R.id.title));
    }
}
