/*
 * Groups an auth type, an ssa_template string and a nested UserTokenInformationDto in plain
 * accessor-backed fields. Its toString renders all three for logging or inspection.
 */
package com.lormelix.rss.mobile.app.model;

public class AuthUserDto {
    String auth_type;
    String ssa_template;
    /**
     * Holds the user form of the token data, where AuthClientDto holds ClientTokenInformationDto
     * under the same field name.
     */
    UserTokenInformationDto token_information;

    public String getAuth_type() {
        return auth_type;
    }

    public String getSsa_template() {
        return ssa_template;
    }

    public UserTokenInformationDto getToken_information() {
        return token_information;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public void setSsa_template(String ssa_template) {
        this.ssa_template = ssa_template;
    }

    public void setToken_information(UserTokenInformationDto token_information) {
        this.token_information = token_information;
    }

    @Override
    public String toString() {
        // The fields are printed in the order ssa_template, token_information, auth_type, which is
        // not the order they are declared in. Any null field appears as the text "null".
        return "AuthUserDto(ssa_template=" + this.getSsa_template() + ", token_information=" + this.getToken_information() + ", auth_type=" + this.getAuth_type() + ")";
    }
}
