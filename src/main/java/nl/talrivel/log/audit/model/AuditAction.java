/*
 * Shared JPA mapping for the login and object audit entities: its fields become columns in each
 * subclass's own table. Rows are filled through the setters only, since the class has no getters.
 */
package nl.talrivel.log.audit.model;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;

/**
 * What every audited event stores: when, which action, from which address, by whom, and the
 * action path.
 */
@MappedSuperclass
public abstract class AuditAction {

    /**
     * Generated on insert; DatabaseAuditLoggerTest reads it back to look up the role, identity and
     * member rows of one event.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "event_timestamp")
    private Instant timestamp;

    @Column(name = "action_name")
    private String action;

    @Column(name = "ip_address")
    private String ipAddress;

    @Column(name = "user_name")
    private String username;

    /**
     * Holds the action path, up to 2048 characters.
     */
    @Column(name = "action_path", length = 2048)
    private String path;

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
