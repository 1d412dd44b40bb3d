/*
 * Embeddable value for one changed attribute: its name and its values before and after, each value
 * column up to 2048 characters, stored in the table named by the owning ObjectAction collection.
 */
package nl.talrivel.log.audit.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * A changed member of an audited object, stored with its ObjectAction.
 */
@Embeddable
public class ChangedMember {

    @Column(name = "member_name")
    private String name;

    @Column(name = "original_value", length = 2048)
    private String originalValue;

    @Column(name = "new_value", length = 2048)
    private String newValue;

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
