package nl.talrivel.log.audit.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One audited login attempt.
 */
@Entity
@Table(name = "audit_login_action")
public class LoginAction extends AuditAction {
}
