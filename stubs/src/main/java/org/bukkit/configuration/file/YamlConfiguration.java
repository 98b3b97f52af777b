// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Backed by SnakeYAML, like Bukkit's: comments are read and written back (parseComments, on by
 * default), and keys containing '.' become nested sections.
 */
public class YamlConfiguration extends FileConfiguration {
    /** Gives access to SnakeYAML's node-to-object conversion. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) { super(options); }

        Object construct(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }

    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();

    public YamlConfiguration() {
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // With this width and splitLines off, long strings are never folded. Bukkit's default
        // width of 80 lets SnakeYAML wrap them.
        dumperOptions.setWidth(4096);
        dumperOptions.setSplitLines(false);
        // The code point limit is left at SnakeYAML's default here, so very large files fail to
        // load; Bukkit raises that limit to Integer.MAX_VALUE.
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
    }

    @Override
    public String saveToString() {
        boolean comments = options().parseComments();
        dumperOptions.setProcessComments(comments);
        Representer representer = new Representer(dumperOptions);
        MappingNode node = toNode(this, representer, comments);
        node.setBlockComments(commentLines(withBlank(options().getHeader())));
        node.setEndComments(commentLines(options().getFooter()));
        StringWriter out = new StringWriter();
        new Yaml(representer, dumperOptions).serialize(node, out);
        String dump = out.toString();
        return dump.equals("{}\n") ? "" : dump;
    }

    private MappingNode toNode(ConfigurationSection section, Representer representer, boolean comments) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child
                    ? toNode(child, representer, comments) : representer.represent(e.getValue());
            if (comments) {
                key.setBlockComments(commentLines(section.getComments(e.getKey())));
                List<CommentLine> inline = inlineLines(section.getInlineComments(e.getKey()));
                if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
                else value.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        loaderOptions.setProcessComments(options().parseComments());
        Constructor constructor = new Constructor(loaderOptions);
        Node node;
        try (Reader reader = new StringReader(contents)) {
            node = new Yaml(constructor, new Representer(dumperOptions), dumperOptions, loaderOptions).compose(reader);
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e);
        }
        if (node != null && !(node instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clearValues();
        options().setHeader(List.of());
        options().setFooter(List.of());
        if (node == null) return;
        MappingNode root = (MappingNode) node;
        splitHeader(root);
        options().setHeader(dropTrailingBlanks(lines(root.getBlockComments())));
        options().setFooter(lines(root.getEndComments()));
        try {
            fromNode(root, this, constructor);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void fromNode(MappingNode input, ConfigurationSection section, Constructor constructor) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            String path = String.valueOf(constructor.construct(key));
            // A mapping that holds the "==" key still becomes a plain section here; Bukkit
            // deserializes such a mapping as a ConfigurationSerializable object.
            if (value instanceof MappingNode mapping) {
                fromNode(mapping, section.createSection(path), constructor);
            } else {
                section.set(path, constructor.construct(value));
            }
            section.setComments(path, lines(key.getBlockComments()));
            section.setInlineComments(path, lines(value instanceof MappingNode || value instanceof SequenceNode
                    ? key.getInLineComments() : value.getInLineComments()));
        }
    }

    /** As Bukkit: the first key's comments up to the last blank line are the file's header. */
    private static void splitHeader(MappingNode root) {
        if (root.getBlockComments() != null || root.getValue().isEmpty()) return;
        Node first = root.getValue().get(0).getKeyNode();
        List<CommentLine> comments = first.getBlockComments();
        if (comments == null) return;
        int blank = -1;
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
        }
        if (blank < 0) return;
        root.setBlockComments(new ArrayList<>(comments.subList(0, blank + 1)));
        first.setBlockComments(new ArrayList<>(comments.subList(blank + 1, comments.size())));
    }

    private static List<String> lines(@Nullable List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine line : comments) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String text = line.getValue();
                out.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    private static List<String> dropTrailingBlanks(List<String> lines) {
        while (!lines.isEmpty() && lines.get(lines.size() - 1) == null) lines.remove(lines.size() - 1);
        return lines;
    }

    private static List<String> withBlank(List<String> header) {
        if (header.isEmpty()) return header;
        List<String> out = new ArrayList<>(header);
        out.add(null);
        return out;
    }

    private static List<CommentLine> commentLines(List<String> lines) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            out.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
        }
        return out;
    }

    private static List<CommentLine> inlineLines(List<String> lines) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            // Null entries are dropped here, whereas Bukkit writes a null inline comment as a
            // blank comment line.
            if (line != null) out.add(new CommentLine(null, null, " " + line, CommentType.IN_LINE));
        }
        return out;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    /** Never throws: a missing file gives an empty configuration, a broken one is logged, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // An absent file is simply empty.
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
