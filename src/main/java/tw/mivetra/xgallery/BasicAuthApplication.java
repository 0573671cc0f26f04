/*
 * Installs a process-wide default Authenticator that answers every password challenge with the
 * given user and password; if either is null, nothing changes and any earlier default stays.
 */
package tw.mivetra.xgallery;

import android.app.Application;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class BasicAuthApplication extends Application {
  public void setBasicAuth(final String auser, final String apass) {
    if (auser != null && apass != null) Authenticator.setDefault(
        new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(auser, apass.toCharArray());
          }
        });
  }
}
