/*
 * Answers whether an Iris shader pack is in use and whether its shadow pass is rendering, through
 * two suppliers bound once when the class initializes. If no Iris API class loads, both answer
 * false.
 */
package com.zentaza.mod.client.immersive;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;

/**
 * Iris' public API is reached reflectively, so no Iris class is loaded if Iris is absent.
 */
public final class ImmersiveShaderPacks {
	private static final BooleanSupplier OFF = () -> false;
	/**
	 * Looked up once at class initialization, so later calls go straight to the bound handles.
	 */
	private static final Hooks HOOKS = findIris();

	private ImmersiveShaderPacks() {
	}

	public static boolean active() {
		return HOOKS.pack.getAsBoolean();
	}

	public static boolean shadows() {
		return HOOKS.shadow.getAsBoolean();
	}

	private static Hooks findIris() {
		// The names are tried in order, and the first that loads supplies both hooks.
		for (String name : new String[]{
				"net.irisshaders.iris.api.v0.IrisApi",
				"net.coderbot.iris.api.v0.IrisApi"}) {
			try {
				Class<?> api = Class.forName(name);
				Object iris = api.getMethod("getInstance").invoke(null);
				return new Hooks(flag(api, iris, "isShaderPackInUse"),
						flag(api, iris, "isRenderingShadowPass"));
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// Iris is optional; another supported API revision may still be present.
			}
		}
		return new Hooks(OFF, OFF);
	}

	private static BooleanSupplier flag(Class<?> api, Object iris, String name) throws ReflectiveOperationException {
		// Bound to the Iris instance, so each later call invokes it without a reflective lookup.
		MethodHandle method = MethodHandles.publicLookup()
				.findVirtual(api, name, MethodType.methodType(boolean.class)).bindTo(iris);
		return MethodHandleProxies.asInterfaceInstance(BooleanSupplier.class, method);
	}

	private record Hooks(BooleanSupplier pack, BooleanSupplier shadow) {
	}
}
