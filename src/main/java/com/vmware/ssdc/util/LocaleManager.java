/*
 * Supplies the two locales texts can be rendered in; an implementation is registered through
 * LocaleManagerService.setLocaleManager.
 */
package com.vmware.ssdc.util;

import java.util.Locale;

/**
 * Tells which locale texts are written in: the current user's, or the server's own (for texts
 * no user reads at once, such as alert mails).
 */
public interface LocaleManager {

   Locale getUserLocale();

   Locale getProviderLocale();
}
