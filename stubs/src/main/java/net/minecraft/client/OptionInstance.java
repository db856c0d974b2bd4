// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    /** get (older, decompiled name) */
    public T m_231551_() {
        return get();
    }
}
