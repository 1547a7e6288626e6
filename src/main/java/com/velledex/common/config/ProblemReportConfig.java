/*
 * Holds the settings for a problem-report form: six fields, each described by a
 * ProblemReportFieldConfig (a default value plus a show flag), and four colour-hex strings for the
 * submit and cancel buttons. Getters and setters swap whole field objects or strings and do no
 * checking. validate is the only logic. It rejects any of the body, name, description or email
 * fields that is hidden while it still has default text. The deprecated public body string is
 * stored apart from bodyField.
 */
package com.velledex.common.config;

import app.preferences.StringUtils;

public class ProblemReportConfig implements MoboConfigBase
{
    /**
     * One form field: the text it is prefilled with and whether it is shown. Its own validate
     * checks nothing; the hidden-with-default rule is enforced by the outer validate.
     */
    public static class ProblemReportFieldConfig implements MoboConfigBase
    {
        private String defaultValue = null;
        private boolean show = true;
        
        /**
         * Leaves defaultValue null and show true, so a field built this way is visible, empty and
         * always passes the outer check.
         */
        public ProblemReportFieldConfig()
        {
            
        }
        
        public ProblemReportFieldConfig(String defaultValue, boolean show)
        {
            this.defaultValue = defaultValue;
            this.show = show;
        }
        
        public String getDefaultValue()
        {
            return defaultValue;
        }
        
        public boolean isShow()
        {
            return show;
        }
        
        public void setDefaultValue(String value)
        {
            this.defaultValue = value;
        }
        
        public void setShow(boolean value)
        {
            this.show = value;
        }

        /*(non-Javadoc)
         * @see com.velledex.common.config.MoboConfigBase#validate()
         */
        @Override
        public void validate() throws IllegalArgumentException
        {
        }
    }
    
    /**
     * Starts visible with the same prompt text as the deprecated body string. The two are separate
     * objects, so changing one never changes the other.
     */
    private ProblemReportFieldConfig bodyField = new ProblemReportFieldConfig("Which app(s) affected?\n\nHow often it occurs?\n\nAny other details you can share?", true);
    private ProblemReportFieldConfig nameField = new ProblemReportFieldConfig();
    private ProblemReportFieldConfig emailField = new ProblemReportFieldConfig();
    private ProblemReportFieldConfig descriptionField = new ProblemReportFieldConfig();
    /**
     * Label and footer fields are never checked by validate, so they may be hidden and still carry
     * a default value.
     */
    private ProblemReportFieldConfig attachmentLabelField = new ProblemReportFieldConfig("Attach extra debugging information", true);
    private ProblemReportFieldConfig attachmentFooterField = new ProblemReportFieldConfig();
    
    /**
     * These four values are stored exactly as given. Nothing here checks their format.
     */
    private String submitButtonTextHex;
    private String cancelButtonTextHex;    
    private String submitButtonHex;
    private String cancelButtonHex;
    
    /**
     * @deprecated this needs to use bodyField
     */
    @Deprecated
    public String body = "Which app(s) affected?\n\nHow often it occurs?\n\nAny other details you can share?";
    
    public ProblemReportFieldConfig getAttachmentFooterField()
    {
        return attachmentFooterField;
    }
    
    public ProblemReportFieldConfig getAttachmentLabelField()
    {
        return attachmentLabelField;
    }
    
    /**
     * @deprecated this needs to use bodyField
     */
    @Deprecated
    public String getBody()
    {
        // Returns only the separate deprecated string. It does not reflect bodyField's
        // defaultValue.
        return body;
    }
    
    public ProblemReportFieldConfig getBodyField()
    {
        return bodyField;
    }
    
    public String getCancelButtonHex()
    {
        return cancelButtonHex;
    }
    
    public String getCancelButtonTextHex()
    {
        return cancelButtonTextHex;
    }

    public ProblemReportFieldConfig getDescriptionField()
    {
        return descriptionField;
    }

    public ProblemReportFieldConfig getEmailField()
    {
        return emailField;
    }

    public ProblemReportFieldConfig getNameField()
    {
        return nameField;
    }
    
    public String getSubmitButtonHex()
    {
        return submitButtonHex;
    }
    
    public String getSubmitButtonTextHex()
    {
        return submitButtonTextHex;
    }

    public void setAttachmentFooterField(ProblemReportFieldConfig value)
    {
        this.attachmentFooterField = value;
    }
    
    public void setAttachmentLabelField(ProblemReportFieldConfig value)
    {
        this.attachmentLabelField = value;
    }
    
    /**
     * @deprecated this needs to use bodyField
     */
    @Deprecated
    public void setBody(String value)
    {
        this.body = value;
    }
    
    /**
     * The field set here is used by validate, which reads its show and defaultValue directly. A
     * null value would make validate throw NullPointerException. The same holds for the name,
     * description and email setters.
     */
    public void setBodyField(ProblemReportFieldConfig value)
    {
        this.bodyField = value;
    }
    
    public void setCancelButtonHex(String value)
    {
        this.cancelButtonHex = value;
    }
    
    public void setCancelButtonTextHex(String value)
    {
        this.cancelButtonTextHex = value;
    }
    
    public void setDescriptionField(ProblemReportFieldConfig value)
    {
        this.descriptionField = value;
    }
    
    public void setEmailField(ProblemReportFieldConfig value)
    {
        this.emailField = value;
    }
    
    public void setNameField(ProblemReportFieldConfig value)
    {
        this.nameField = value;
    }

    public void setSubmitButtonHex(String value)
    {
        this.submitButtonHex = value;
    }
    
    public void setSubmitButtonTextHex(String value)
    {
        this.submitButtonTextHex = value;
    }
    
    @Override
    public void validate() throws IllegalArgumentException
    {
        // The check reads the private members directly, which the outer class may do for its
        // nested class. For example, show=false with defaultValue "n/a" throws here. Checks run in
        // the order body, name, description, email, so only the first bad field is reported.
        if (!bodyField.show && StringUtils.hasText(bodyField.defaultValue))
        {
            throw new IllegalArgumentException("body cannot be hidden with a defaultValue");
        }
        
        if (!nameField.show && StringUtils.hasText(nameField.defaultValue))
        {
            throw new IllegalArgumentException("name cannot be hidden with a defaultValue");
        }
        
        if (!descriptionField.show && StringUtils.hasText(descriptionField.defaultValue))
        {
            throw new IllegalArgumentException("description cannot be hidden with a defaultValue");
        }
        
        if (!emailField.show && StringUtils.hasText(emailField.defaultValue))
        {
            throw new IllegalArgumentException("email cannot be hidden with a defaultValue");
        }
    }
}
