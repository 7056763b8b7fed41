// Stand-in for the Google account service behind Credential Manager, which is a sign-in service
// that can't be had here. A Robolectric shadow of the framework CredentialManager (registered in
// robolectric.properties): it answers a Google ID token request for the first Google account on
// the device (AccountManager, type "com.google"), or fails with the no-credential error when there
// is none. The token is an unsigned JWT whose claims come from that account: sub, email, and the
// account's user data "name" and "picture".
package com.torririx.quran.stubs

import android.accounts.AccountManager
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // The request and the cancellation signal are ignored, so any request gets a Google ID
        // token; the real CredentialManager honours cancellation and answers only with credentials
        // of the requested types.
        val accountManager = AccountManager.get(context)
        // The first account is taken without asking, where the real service lets the user choose.
        val account = accountManager.getAccountsByType("com.google").firstOrNull()
        if (account == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device"))
            }
            return
        }
        val name = accountManager.getUserData(account, "name") ?: account.name.substringBefore("@")
        val picture = accountManager.getUserData(account, "picture")
        val claims = JSONObject()
            .put("sub", UUID.nameUUIDFromBytes(account.name.toByteArray()).toString().replace("-", "").take(28))
            .put("email", account.name)
            .put("name", name)
            .put("picture", picture ?: JSONObject.NULL)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + "."
        val data = GoogleIdTokenCredential.Builder()
            .setId(account.name)
            .setIdToken(idToken)
            .setDisplayName(name)
            .build()
            .data
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }
}
