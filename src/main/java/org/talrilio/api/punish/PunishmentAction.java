/*
 * Single-method callback given a punishment context; it can be a lambda.
 */
package org.talrilio.api.punish;

@FunctionalInterface
public interface PunishmentAction {

    void execute(PunishmentContext context);
}
