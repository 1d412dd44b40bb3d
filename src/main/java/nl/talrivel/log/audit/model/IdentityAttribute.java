package nl.talrivel.log.audit.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * An identity attribute of an audited object, stored with its ObjectAction.
 */
@Embeddable
public class IdentityAttribute {

    @Column(name = "attribute_name")
    private String name;

    @Column(name = "attribute_value", length = 2048)
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
