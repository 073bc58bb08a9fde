/*
 * Base class for extended authentication: the factory returns CodewordExtendedAuth for PC_CODEWORD
 * and OzBiometryAuth for any other method. Subclasses report their method and build the authorize
 * data.
 */
package tech.brisavik.sdk.v5;

public abstract class PCExtendedAuth {
    protected Object authData;

    public static PCExtendedAuth getPCExtendedAuth(PCUser.ExtendedAuthMethods userType) {
        // Any other value, null included, selects OzBiometryAuth.
        if(userType == PCUser.ExtendedAuthMethods.PC_CODEWORD)
            return new CodewordExtendedAuth();
        else
            return new OzBiometryAuth();
    }

    public static PCExtendedAuth getPCExtendedAuth(PCUser.ExtendedAuthMethods userType, Object data) {
        PCExtendedAuth cExtendedAuth = getPCExtendedAuth(userType);

        // Data is set after construction, so the one-argument factory gives an instance whose
        // authData is null.
        cExtendedAuth.setAuthData(data);

        return cExtendedAuth;
    }

    public void setAuthData(Object data) {
        authData = data;
    }

    protected abstract PCUser.ExtendedAuthMethods getAuthMethod();
    abstract String getAuthorizeData(int userType);
}
