/*
 * Named message and GCM error kinds, each carrying a string value equal to its name except NONE,
 * whose value is "None".
 */
package com.renrivex.antidepression.gcm;

/**
 * GCMIntentService.onError logs the ordinals of the error constants, so inserting or reordering
 * constants changes the logged numbers.
 */
public enum GCMMessages {
    NONE ("None"),
    REGISTERED ("REGISTERED"),
    REGISTERED_ERROR ("REGISTERED_ERROR"),
    UNREGISTERED ("UNREGISTERED"),
    UNREGISTERED_ERROR ("UNREGISTERED_ERROR"),
    NEW_RECORDS ("NEW_RECORDS"),
    SYNC_IN_PROGRESS ("SYNC_IN_PROGRESS"),
    SYNC_IN_FINISHED ("SYNC_IN_FINISHED"),
    ERROR ("ERROR"),
    
    // GCM errors
    AUTHENTICATION_FAILED ("AUTHENTICATION_FAILED"),
    SERVICE_NOT_AVAILABLE ("SERVICE_NOT_AVAILABLE"),
    ACCOUNT_MISSING ("ACCOUNT_MISSING"),
    PHONE_REGISTRATION_ERROR ("PHONE_REGISTRATION_ERROR"),
    INVALID_PARAMETERS ("INVALID_PARAMETERS"),
    
    ;
    
    private String type;
    
    private GCMMessages(String type){
        this.type = type;
    }
    
    public String getValue(){
        return type;
    }
}
