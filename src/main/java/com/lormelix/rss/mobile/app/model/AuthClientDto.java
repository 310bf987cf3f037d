/*
 * Groups an auth type, a numeric ssa_template and a nested ClientTokenInformationDto in plain
 * accessor-backed fields. Its toString gives a one-line dump of all three values.
 */
package com.lormelix.rss.mobile.app.model;

public class AuthClientDto {
    String auth_type;
    /**
     * Kept as a long here, while AuthUserDto keeps its ssa_template as a String. It defaults to 0
     * when never set.
     */
    long ssa_template;
    ClientTokenInformationDto token_information;

    public String getAuth_type() {
        return auth_type;
    }

    public long getSsa_template() {
        return ssa_template;
    }

    public ClientTokenInformationDto getToken_information() {
        return token_information;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public void setSsa_template(long ssa_template) {
        this.ssa_template = ssa_template;
    }

    public void setToken_information(ClientTokenInformationDto token_information) {
        this.token_information = token_information;
    }

    @Override
    public String toString() {
        // The nested token object is printed through its own toString. A null field prints as
        // "null", so a new object shows ssa_template=0 and two nulls.
        return "AuthClientDto(ssa_template=" + this.getSsa_template() + ", token_information=" + this.getToken_information() + ", auth_type=" + this.getAuth_type() + ")";
    }
}
