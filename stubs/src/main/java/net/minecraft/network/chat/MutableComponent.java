// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: literal or translated text,
// a style and appended siblings; getString() gives the words a player reads.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    /**
     * Replaces the whole style, unlike Minecraft, which merges the given style over the current
     * one.
     */
    public MutableComponent withStyle(Style change) {
        return setStyle(change);
    }

    /**
     * Only colours are kept here; Minecraft also applies bold, italic and the other formats.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = style;
        for (ChatFormatting format : formats) next = next.withColor(format);
        return setStyle(next);
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translated());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translated() {
        String pattern = Language.get(key, fallback != null ? fallback : key);
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString shows the contents, siblings and
     * style in a debug form.
     */
    @Override
    public String toString() {
        return getString();
    }

    // The older, decompiled names (old Forge classes).

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        return append(sibling);
    }

    /** append(String) */
    public MutableComponent m_130946_(String literal) {
        return append(literal);
    }

    /** setStyle */
    public MutableComponent m_130948_(Style style) {
        return setStyle(style);
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return withStyle(change);
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return withStyle(formats);
    }
}
