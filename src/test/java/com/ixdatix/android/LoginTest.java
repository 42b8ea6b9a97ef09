/*
 * Drives the login screen against the test server to check three things: asking for an activation
 * code, logging in with it, and opening the terms page. Each test sets the user role before
 * launching LoginActivity. askForCode returns the code the server issued for a fresh phone number,
 * and the login tests type that code back. The tests then read the outcome from the dialog text,
 * the stored login state and the next activity started.
 */
package com.ixdatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixdatix.android.client.ClientHomeActivity;

import org.junit.Test;

/** A2 get an activation code, A3 log in with it, A4 read the terms. */
public class LoginTest extends AppTest {

    /**
     * The role must be stored before launch, because the screen is built for whatever role is
     * stored at that moment; the new-user test relies on "driver" to land on
     * DriverRegisterActivity.
     */
    LoginActivity loginScreen(String role) {
        pref().setUserRole(role);
        return launch(LoginActivity.class, new Intent());
    }

    /**
     * The test waits until the server holds a code for this phone before reading it. The same
     * lookup is done twice because the lambda only tests for presence.
     */
    String askForCode(LoginActivity login, String phone) {
        type(login, R.id.phone, phone);
        tap(login, R.id.button_code);
        waitFor(() -> activationCode(phone) != null);
        return activationCode(phone);
    }

    @Test
    public void codeIsSentAndButtonCountsDown() {
        LoginActivity login = loginScreen("client");
        String phone = newPhone();

        assertNotNull(askForCode(login, phone));
        // Right after a code is sent, the button shows the wait text formatted with 20 in place of
        // the get-code label.
        assertEquals(string(R.string.wait_code, 20), text(login, R.id.button_code));
    }

    @Test
    public void shortPhoneNumberShowsPhoneAlertAndSendsNothing() {
        LoginActivity login = loginScreen("client");
        type(login, R.id.phone, "1234567");
        tap(login, R.id.button_code);

        assertEquals(string(R.string.phone_alert), message(dialog()));
        // The label is still the get-code text, which shows the rejected seven-digit number
        // started no countdown.
        assertEquals(string(R.string.get_code), text(login, R.id.button_code));
    }

    @Test
    public void existingUserLogsInAndGoesHome() throws Exception {
        String phone = newPhone();
        String token = register("client", phone, "王五");
        LoginActivity login = loginScreen("client");
        type(login, R.id.code, askForCode(login, phone));
        tap(login, R.id.button_register);

        waitFor(() -> pref().isLoginOK());
        // The stored token must equal the one the registration returned, which shows the login
        // matched the existing account.
        assertEquals(token, pref().getToken());
        confirm(dialog());
        follow(ClientHomeActivity.class);
    }

    @Test
    public void newUserIsSentToRegistration() {
        String phone = newPhone();
        LoginActivity login = loginScreen("driver");
        type(login, R.id.code, askForCode(login, phone));
        tap(login, R.id.button_register);

        assertEquals(string(R.string.submit_code_new), message(dialog()));
        confirm(dialog());
        DriverRegisterActivity register = follow(DriverRegisterActivity.class);
        // The registration form arrives with the phone that asked for the code already filled in,
        // and no login is recorded.
        assertEquals(phone, text(register, R.id.field_phone));
        assertFalse(pref().isLoginOK());
    }

    @Test
    public void emptyCodeShowsSubmitAlert() {
        LoginActivity login = loginScreen("client");
        type(login, R.id.phone, newPhone());
        tap(login, R.id.button_register);

        assertEquals(string(R.string.submit_alert), message(dialog()));
    }

    @Test
    public void refusedCodeShowsServerError() {
        String phone = newPhone();
        LoginActivity login = loginScreen("client");
        String code = askForCode(login, phone);
        // This picks a code that surely differs from the issued one. If the server sent "0000" the
        // test types "1111"; otherwise it types "0000".
        type(login, R.id.code, code.equals("0000") ? "1111" : "0000");
        tap(login, R.id.button_register);

        assertEquals(string(R.string.submit_error), message(dialog()));
        assertFalse(pref().isLoginOK());
    }

    @Test
    public void termsButtonShowsTheTermsPage() {
        LoginActivity login = loginScreen("client");
        tap(login, R.id.button_terms);

        TermsActivity terms = follow(TermsActivity.class);
        String url = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Passing url as the message shows the actual URL if the prefix check fails. Only the
        // prefix up to the device UUID is checked.
        assertTrue(url, url.startsWith(base + "/main/terms?uuid=" + pref().getUUID()));
        assertEquals(string(R.string.terms_title), text(terms, R.id.title));
    }
}
