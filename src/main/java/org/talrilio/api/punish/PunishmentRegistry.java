/*
 * Contract that maps string ids to punishment actions: register, unregister, list, test, and
 * execute by id.
 */
package org.talrilio.api.punish;

import java.util.Set;

public interface PunishmentRegistry {

    void register(String id, PunishmentAction action);

    boolean unregister(String id);

    Set<String> ids();

    boolean has(String id);

    void execute(String id, PunishmentContext context);
}
