/*
 * Builds AccountManagerMatcher instances with the fourth constructor argument fixed to true,
 * optionally passing the given enabled flag as the last argument.
 */
package com.velledex.common.objectstore;

public class AccountTemplateMatcher extends AccountManagerMatcher {
   private static final long serialVersionUID = 4139956038120660673L;

   public AccountTemplateMatcher() {
      super(null, null, null, true, null, null, null, null);
   }

   public AccountTemplateMatcher(boolean enabled) {
      super(null, null, null, true, null, null, null, Boolean.valueOf(enabled));
   }
}
