// Stand-in for the Paper server's console: reads one action a line and plays it on StandInServer.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;

/**
 * {@code stubs/server [run dir] < script.txt}, or typed at its prompt; the run dir defaults to
 * run/server. A line that starts with # is a comment; the lines are listed in the README.
 */
public final class Console {

    private Console() {
    }

    public static void main(final String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run/server"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                server.print("> " + line);
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                // Unlike Paper's console, which runs each line as a server command, a line here
                // names an action for StandInServer, so a server command is typed as "cmd console
                // <command>".
                perform(server, line);
            } catch (RuntimeException exception) {
                server.print("[console] error: " + exception.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Plays one console line on the server. */
    public static void perform(final StandInServer server, final String line) {
        String[] word = line.split(" +");
        String rest = word.length > 2 ? line.split(" +", 3)[2] : "";
        switch (word[0]) {
            case "join" -> server.join(word[1], word.length > 2 ? word[2] : "127.0.0.1");
            case "quit" -> server.quit(word[1]);
            case "op" -> server.op(word[1]);
            case "perm" -> server.perm(word[1], word[2], Boolean.parseBoolean(word[3]));
            case "gamemode" -> server.gamemode(word[1], GameMode.valueOf(word[2].toUpperCase(Locale.ROOT)));
            case "state" -> server.state(word[1], word[2], word[3].equals("on"));
            case "effect" -> server.effect(word[1], PotionEffectType.valueOf(word[2].toUpperCase(Locale.ROOT)),
                    word[3].equals("off") ? -1 : Integer.parseInt(word[3]));
            case "walkspeed" -> server.walkSpeed(word[1], Float.parseFloat(word[2]));
            case "ping" -> server.ping(word[1], Integer.parseInt(word[2]));
            case "falldistance" -> server.fallDistance(word[1], Float.parseFloat(word[2]));
            case "move" -> move(server, word);
            case "look" -> server.look(word[1], Float.parseFloat(word[2]), Float.parseFloat(word[3]));
            case "teleport" -> server.teleport(word[1], number(word, 2), number(word, 3), number(word, 4));
            case "velocity", "damage", "respawn", "worldchange", "vehicleexit" -> server.happen(word[1], word[0]);
            case "spawn" -> server.spawn(word[1], number(word, 2), number(word, 3), number(word, 4));
            case "attack" -> server.attack(word[1], word[2]);
            case "swing" -> server.swing(word[1]);
            case "dig" -> server.dig(word[1], integer(word, 2), integer(word, 3), integer(word, 4));
            case "break" -> server.breakBlock(word[1], integer(word, 2), integer(word, 3), integer(word, 4));
            case "place" -> server.place(word[1], integer(word, 2), integer(word, 3), integer(word, 4), material(word[5]));
            case "setblock" -> server.fill(integer(word, 1), integer(word, 2), integer(word, 3),
                    integer(word, 1), integer(word, 2), integer(word, 3), material(word[4]));
            case "fill" -> server.fill(integer(word, 1), integer(word, 2), integer(word, 3),
                    integer(word, 4), integer(word, 5), integer(word, 6), material(word[7]));
            case "chat" -> server.chat(word[1], rest);
            case "cmd" -> server.cmd(word[1], rest);
            case "tab" -> server.tab(word[1], line.split(" ", 3)[2]);
            case "click" -> server.click(word[1], Integer.parseInt(word[2]));
            case "close" -> server.close(word[1]);
            case "inventory" -> server.inventory(word[1]);
            case "wait" -> server.waitTicks(Integer.parseInt(word[1]));
            default -> server.print("[console] unknown line: " + line);
        }
    }

    /** move <player> x y z [yaw pitch] [ground|air] */
    private static void move(final StandInServer server, final String[] word) {
        boolean rotated = word.length > 6;
        String last = word[word.length - 1];
        Boolean ground = last.equals("ground") ? Boolean.TRUE : last.equals("air") ? Boolean.FALSE : null;
        server.move(word[1], number(word, 2), number(word, 3), number(word, 4),
                rotated ? Float.valueOf(word[5]) : null, rotated ? Float.valueOf(word[6]) : null, ground);
    }

    private static double number(final String[] word, final int index) {
        return Double.parseDouble(word[index]);
    }

    private static int integer(final String[] word, final int index) {
        return Integer.parseInt(word[index]);
    }

    private static Material material(final String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name + "; known: "
                    + Arrays.toString(Material.values()).toLowerCase(Locale.ROOT));
        }
        return material;
    }
}
