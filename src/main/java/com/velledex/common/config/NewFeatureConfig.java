/*
 * Configures a notice tied to a version: a trigger version string, a reminder and/or a simple
 * dialog, and whether to notify on an active license. validate() requires a parseable trigger
 * version and at least one of the reminder and the dialog, then validates whichever of them are
 * set.
 */
package com.velledex.common.config;

import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.DottedVersion;

import java.text.ParseException;

public class NewFeatureConfig implements MoboConfigBase {
   private ReminderConfig reminderConfig;
   private String triggerVersion;
   /**
    * Defaults to true, so notification on an active license stays on unless the YAML sets it to
    * false.
    */
   private boolean isNotifyOnActiveLicense = true;
   private SimpleDialogConfig dialogConfig;

   public NewFeatureConfig() {
   }

   public SimpleDialogConfig getDialogConfig() {
      return this.dialogConfig;
   }

   public ReminderConfig getReminderConfig() {
      return this.reminderConfig;
   }

   public String getTriggerVersion() {
      return this.triggerVersion;
   }

   public boolean isNotifyOnActiveLicense() {
      return this.isNotifyOnActiveLicense;
   }

   public void setDialogConfig(SimpleDialogConfig dialogConfig) {
      this.dialogConfig = dialogConfig;
   }

   public void setNotifyOnActiveLicense(boolean isNotifyOnActiveLicense) {
      this.isNotifyOnActiveLicense = isNotifyOnActiveLicense;
   }

   public void setReminderConfig(ReminderConfig reminderConfig) {
      this.reminderConfig = reminderConfig;
   }

   public void setTriggerVersion(String triggerVersion) {
      this.triggerVersion = triggerVersion;
   }

   @Override
   public void validate() throws IllegalArgumentException {
      try {
         // The DottedVersion is built only to check the format and is then discarded; a
         // ParseException becomes an IllegalArgumentException.
         new DottedVersion(this.triggerVersion);
      } catch (ParseException e) {
         throw new IllegalArgumentException("Unable to parse triggerVersion: {}" + this.triggerVersion);
      }

      // Either section alone is enough. When both are set, both are validated, the reminder first.
      if (this.reminderConfig == null && this.dialogConfig == null) {
         throw new IllegalArgumentException("reminderConfig or dialogConfig need to be set");
      } else {
         if (this.reminderConfig != null) {
            this.reminderConfig.validate();
         }

         if (this.dialogConfig != null) {
            this.dialogConfig.validate();
         }

      }
   }
}
