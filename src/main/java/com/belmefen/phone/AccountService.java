/*
 * Gives Android the binders of an account authenticator and a sync adapter, one per service. The
 * outer service builds an Auth in onCreate and returns its binder from onBind. The nested Sync
 * service returns the binder of one shared Adapter. Adding an account opens MainActivity, and
 * feature checks answer no.
 */
package com.belmefen.phone;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Account authenticator and sync adapter services. The authenticator stores no credentials and
 * only opens the app when an account is added; the sync adapter does no work.
 */
public class AccountService extends Service {
  /**
   * One static adapter is shared by all Sync instances, and onBind reads it, so onCreate must run
   * first.
   */
  public static class Sync extends Service {
    private static Adapter adapter = null;
    @Override public void onCreate() {
      synchronized (Sync.class) {
        // The class lock stops two concurrent onCreate calls from each building an adapter, so
        // later creates reuse the first.
        if (adapter == null) adapter = new Adapter(getApplicationContext());
      }
    }
    @Override public IBinder onBind(Intent intent) {
      return adapter.getSyncAdapterBinder();
    }
  }

  private Auth auth;
  /**
   * onBind returns the binder of the Auth built here, so it relies on onCreate having run.
   */
  @Override public void onCreate() { auth = new Auth(this); }
  @Override public IBinder onBind(Intent intent) { return auth.getIBinder(); }

  static class Auth extends AbstractAccountAuthenticator {
    private final Context c;
    Auth(Context c) { super(c); this.c = c; }
    /**
     * Returns a bundle holding only an "intent" entry, so the caller is sent to MainActivity
     * instead of getting an account; NEW_TASK is needed because the context is a service, not an
     * activity.
     */
    @Override public Bundle addAccount(AccountAuthenticatorResponse r, String t, String a0, String[] st, Bundle b) {
      Bundle x = new Bundle();
      Intent i = new Intent(c, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      x.putParcelable("intent", i);
      return x;
    }
    @Override public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) { return null; }
    @Override public Bundle editProperties(AccountAuthenticatorResponse r, String t) { return null; }
    @Override public Bundle getAuthToken(AccountAuthenticatorResponse r, Account a, String t, Bundle o) { return null; }
    @Override public String getAuthTokenLabel(String t) { return null; }
    @Override public Bundle hasFeatures(AccountAuthenticatorResponse r, Account a, String[] f) {
      Bundle b = new Bundle();
      // Answers false whatever features are passed in f, even an empty array.
      b.putBoolean("booleanResult", false);
      return b;
    }
    @Override public Bundle updateCredentials(AccountAuthenticatorResponse r, Account a, String t, Bundle o) { return null; }
  }

  static class Adapter extends AbstractThreadedSyncAdapter {
    /**
     * Passing true asks the sync framework to auto-initialize this adapter.
     */
    Adapter(Context ctx) { super(ctx, true); }
    @Override public void onPerformSync(Account a, Bundle e, String s, ContentProviderClient p, SyncResult r) {
      /* No-op. */
    }
  }
}
