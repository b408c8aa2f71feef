package org.talrilio.config;

/** One step of the escalation ladder: at a violation amount, run an action. */
public record PunishmentRule(double violations, String action, String value) {
}
