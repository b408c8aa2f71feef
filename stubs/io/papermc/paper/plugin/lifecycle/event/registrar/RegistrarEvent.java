// Stand-in for the Paper registrar event: hands a registrar, such as Commands, to its handlers.
package io.papermc.paper.plugin.lifecycle.event.registrar;

@FunctionalInterface
public interface RegistrarEvent<R> {

    R registrar();
}
