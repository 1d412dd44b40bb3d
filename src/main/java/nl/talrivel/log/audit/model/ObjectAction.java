/*
 * JPA entity for object audit rows in audit_object_action, adding the object's type and numeric id
 * to the shared audit columns. Roles, identity attributes and changed members are element
 * collections, each in its own table keyed by object_action_id. One event therefore becomes one
 * main row plus rows in up to three child tables. The collections start empty rather than null.
 */
package nl.talrivel.log.audit.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One audited create, change or delete of an object, with the roles of its user, its identity
 * attributes and its changed members.
 */
@Entity
@Table(name = "audit_object_action")
public class ObjectAction extends AuditAction {

    @Column(name = "object_type")
    private String mendixObjectType;

    @Column(name = "object_id")
    private Long mendixObjectId;

    /**
     * A set, so a role name given twice is stored as one row.
     */
    @ElementCollection
    @CollectionTable(name = "audit_object_action_role", joinColumns = @JoinColumn(name = "object_action_id"))
    @Column(name = "role_name")
    private Set<String> roles = new HashSet<>();

    @ElementCollection
    @CollectionTable(name = "audit_identity_attribute", joinColumns = @JoinColumn(name = "object_action_id"))
    private List<IdentityAttribute> identityAttributes = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "audit_changed_member", joinColumns = @JoinColumn(name = "object_action_id"))
    private List<ChangedMember> changedMembers = new ArrayList<>();

    public void setMendixObjectType(String mendixObjectType) {
        this.mendixObjectType = mendixObjectType;
    }

    /**
     * Stored as a Long; DatabaseAuditLoggerTest compares it with the id's toLong value.
     */
    public void setMendixObjectId(Long mendixObjectId) {
        this.mendixObjectId = mendixObjectId;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public void setIdentityAttributes(List<IdentityAttribute> identityAttributes) {
        this.identityAttributes = identityAttributes;
    }

    public void setChangedMembers(List<ChangedMember> changedMembers) {
        this.changedMembers = changedMembers;
    }
}
