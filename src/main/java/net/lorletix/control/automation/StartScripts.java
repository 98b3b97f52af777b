package net.lorletix.control.automation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises start scripts that restart the server in a loop, and writes a template for one.
 */
public final class StartScripts {
    /**
     * Set in the environment by the generated loop scripts.
     */
    public static final String LOOP_VARIABLE = "SHADOW_RESTART_LOOP";

    private StartScripts() {
        // not constructed
    }

    /**
     * Whether a start script is a loop: a shell loop (while, until or for ( ; ; )) around a java, or
     * a windows goto back to a label that starts one. Comment lines are ignored.
     */
    public static boolean looksLikeLoop(String content) {
        if (content == null || content.isBlank()) {
            return false;
        }
        // Comment lines are blanked rather than removed, so the line-anchored label search below
        // still sees one line per line. Lowercasing lets While, DO and GOTO match.
        String text = withoutComments(content).toLowerCase(Locale.ROOT);
        // The lazy match pairs each while or until with the first done after it, so a nested
        // loop's body ends at the inner done. Group 2 is the body between do and done.
        Matcher shell = Pattern.compile("(?s)\\b(while|until)\\b.*?\\bdo\\b(.*?)\\bdone\\b").matcher(text);
        while (shell.find()) {
            if (startsJava(shell.group(2))) {
                return true;
            }
        }
        // This covers the bash form for ((;;)), which has no condition. Group 1 is its body.
        Matcher forever = Pattern.compile("(?s)\\bfor\\s*\\(\\(\\s*;\\s*;\\s*\\)\\).*?\\bdo\\b(.*?)\\bdone\\b")
                .matcher(text);
        while (forever.find()) {
            if (startsJava(forever.group(1))) {
                return true;
            }
        }
        // A label must stand alone on its line, such as ":loop". Lines starting with "::" were
        // already blanked as comments, so they are never labels.
        Matcher label = Pattern.compile("(?m)^\\s*:([a-z0-9_]+)\\s*$").matcher(text);
        while (label.find()) {
            String name = label.group(1);
            String after = text.substring(label.end());
            // only a goto after the label jumps back to it
            Matcher back = Pattern.compile("(?m)\\bgoto\\s+:?" + Pattern.quote(name) + "\\b").matcher(after);
            // The java has to come between the label and the first goto back to it. A java after
            // the goto does not count.
            if (back.find() && startsJava(after.substring(0, back.start()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A bare "java", "javaw" or "java.exe" word counts, but "javac" does not. Any ".jar" in the
     * block also counts, such as "server.jar".
     */
    private static boolean startsJava(String block) {
        // a java command, or anything naming a jar
        return block != null && (Pattern.compile("\\bjava(w)?(\\.exe)?\\b").matcher(block).find()
                || block.contains(".jar"));
    }

    /** Comment lines (#, rem, ::) blanked, the line count kept. */
    private static String withoutComments(String content) {
        StringBuilder out = new StringBuilder(content.length());
        // The -1 limit keeps trailing empty lines, so the line count stays the same.
        for (String line : content.split("\\R", -1)) {
            String trimmed = line.strip();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            // "rem" counts only alone or followed by a space, so a line like "remark" is kept.
            // "@rem" counts only with a following space.
            boolean comment = trimmed.startsWith("#") || lower.startsWith("rem ") || lower.equals("rem")
                    || trimmed.startsWith("::") || lower.startsWith("@rem ");
            out.append(comment ? "" : line).append('\n');
        }
        return out.toString();
    }

    /**
     * The script file a command line runs: first token ending in a script extension, quotes off.
     */
    public static String scriptOf(String commandLine) {
        if (commandLine == null || commandLine.isBlank()) {
            return null;
        }
        // The first matching token wins: `bash "my start.sh" nogui` gives `my start.sh`.
        for (String token : tokens(commandLine)) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".sh") || lower.endsWith(".bat") || lower.endsWith(".cmd")
                    || lower.endsWith(".command")) {
                return token;
            }
        }
        return null;
    }

    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        // Quoted groups capture without their quotes. An unmatched quote falls through to the
        // bare-token alternative and stays part of the token.
        Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) {
            out.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return out;
    }

    /** The file name matching the platform's own scripts. */
    public static String fileName(boolean windows) {
        return windows ? "start-loop.bat" : "start-loop.sh";
    }

    /**
     * The template: a plain loop around the java line, ended by a stop file.
     */
    public static String template(boolean windows, String javaPath, List<String> jvmArgs, String jar) {
        String exe = (javaPath != null && !javaPath.isBlank()) ? javaPath : "java";
        // JVM arguments are inserted exactly as given, without quoting.
        String args = String.join(" ", jvmArgs == null ? List.of() : jvmArgs);
        String jarName = (jar != null && !jar.isBlank()) ? jar : "server.jar";
        // For example, java, [-Xmx4G] and server.jar give `java -Xmx4G -jar server.jar --nogui`.
        String command = quote(exe, windows) + (args.isBlank() ? "" : " " + args) + " -jar " + quote(jarName, windows)
                + " --nogui";
        if (windows) {
            // The Windows script uses CRLF line ends. cd /d "%~dp0" makes the jar and the stop
            // file resolve from the script's folder. The stop file is deleted once seen, so the
            // next manual start loops again.
            return String.join("\r\n",
                    "@echo off",
                    "rem ShadowControl - " + fileName(true),
                    "rem Starts the server again every time it stops. Written by /sctrl restart setup:",
                    "rem check the java line below, then start the server with this file.",
                    "rem To stop for good: create a file named \"stop\" in this folder, then type stop",
                    "rem in the console (or press Ctrl+C during the 5 second pause).",
                    "cd /d \"%~dp0\"",
                    "set " + LOOP_VARIABLE + "=1",
                    ":loop",
                    command,
                    "if exist stop (",
                    "  del stop",
                    "  echo A file named stop was found: not starting again.",
                    "  goto end",
                    ")",
                    "echo Restarting in 5 seconds. Ctrl+C to stop.",
                    "timeout /t 5 /nobreak >nul",
                    "goto loop",
                    ":end",
                    "");
        }
        // `|| exit 1` stops the script from looping in the wrong folder when cd fails. The stop
        // check runs only after java exits.
        return String.join("\n",
                "#!/bin/sh",
                "# ShadowControl - " + fileName(false),
                "# Starts the server again every time it stops. Written by /sctrl restart setup:",
                "# check the java line below, then start the server with this file",
                "# (chmod +x " + fileName(false) + ", then ./" + fileName(false) + ", in screen or tmux).",
                "# To stop for good: create a file named \"stop\" in this folder, then type stop",
                "# in the console (or press Ctrl+C during the 5 second pause).",
                "cd \"$(dirname \"$0\")\" || exit 1",
                "export " + LOOP_VARIABLE + "=1",
                "while true; do",
                "  " + command,
                "  if [ -f stop ]; then",
                "    rm -f stop",
                "    echo \"A file named stop was found: not starting again.\"",
                "    break",
                "  fi",
                "  echo \"Restarting in 5 seconds. Ctrl+C to stop.\"",
                "  sleep 5",
                "done",
                "");
    }

    /**
     * For example, sh turns `my java` into 'my java' and `a b'c` into 'a b'\''c'. On Windows,
     * double quotes inside the value are left as they are.
     */
    private static String quote(String value, boolean windows) {
        // only values with a space are quoted; in sh, single quotes inside are escaped
        if (!value.contains(" ")) {
            return value;
        }
        return windows ? "\"" + value + "\"" : "'" + value.replace("'", "'\\''") + "'";
    }
}
