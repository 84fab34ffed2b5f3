// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * LuckPerms-Provider aus Proxies: nur {@code getUserManager().modifyUser(..)} mit {@code data().add/remove}
 * von Gruppen-Knoten und {@code InheritanceNode.builder(group)} (über {@link LuckPermsProvider}).
 */
final class StandInLuckPerms {
    private final StandInServer server;
    private final Map<UUID, Set<String>> groups = new HashMap<>();
    final LuckPerms api;

    private interface Impl {
        Object call(Object self, Method method, Object[] args) throws Throwable;
    }

    StandInLuckPerms(StandInServer server) {
        this.server = server;
        // Only modifyUser is answered; the real UserManager also offers loadUser, getUser,
        // saveUser and more, which throw here.
        UserManager users = proxy(UserManager.class, (self, m, a) -> m.getName().equals("modifyUser")
                ? modify((UUID) a[0], (Consumer<?>) a[1]) : unsupported(m));
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, (self, m, a) ->
                m.getName().equals("forInheritance") ? builder() : unsupported(m));
        // Any LuckPerms method other than these two throws UnsupportedOperationException, while
        // the real API also serves group, track and context managers.
        api = proxy(LuckPerms.class, (self, m, a) -> switch (m.getName()) {
            case "getUserManager" -> users;
            case "getNodeBuilderRegistry" -> registry;
            default -> unsupported(m);
        });
    }

    Set<String> groups(UUID id) {
        return Set.copyOf(groups.getOrDefault(id, Set.of()));
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> modify(UUID id, Consumer<?> action) {
        User user = proxy(User.class, (self, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> server.nameOf(id);
            case "data" -> proxy(NodeMap.class, (s, nm, na) -> change(id, nm, na));
            default -> unsupported(m);
        });
        // The action runs at once on the calling thread and the returned future is already done;
        // real LuckPerms loads the user from storage, applies the action and saves it before
        // completing the future.
        try {
            ((Consumer<Object>) action).accept(user);
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private Object change(UUID id, Method m, Object[] a) {
        boolean add = m.getName().equals("add");
        if (a.length != 1 || !(add || m.getName().equals("remove"))) {
            return unsupported(m);
        }
        // Real NodeMap.add and remove take any node type; here anything but a group node gives
        // FAIL.
        if (!(a[0] instanceof InheritanceNode node)) {
            return DataMutateResult.FAIL;
        }
        Set<String> set = groups.computeIfAbsent(id, k -> new LinkedHashSet<>());
        boolean changed = add ? set.add(node.getGroupName()) : set.remove(node.getGroupName());
        if (changed) {
            server.print("[LuckPerms] " + server.nameOf(id) + (add ? " +" : " -") + node.getGroupName());
            return DataMutateResult.SUCCESS;
        }
        return add ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.FAIL_LACKS;
    }

    private InheritanceNode.Builder builder() {
        String[] group = new String[1];
        return proxy(InheritanceNode.Builder.class, (self, m, a) -> {
            if (m.getName().equals("group") && a[0] instanceof String g) {
                group[0] = g;
                return self;
            }
            if (m.getName().equals("build")) {
                String g = group[0];
                return proxy(InheritanceNode.class, (n, nm, na) -> switch (nm.getName()) {
                    case "getGroupName" -> g;
                    case "getKey" -> "group." + g;
                    case "getValue" -> true;
                    default -> unsupported(nm);
                });
            }
            return m.getReturnType().isInstance(self) ? self : unsupported(m);
        });
    }

    void register() {
        callProvider("register", api);
    }

    void unregister() {
        callProvider("unregister");
    }

    private static void callProvider(String name, Object... args) {
        try {
            Method m = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + name + " failed", e);
        }
    }

    private static Object unsupported(Method m) {
        throw new UnsupportedOperationException("LuckPerms stand-in: " + m.getDeclaringClass().getSimpleName()
                + "#" + m.getName());
    }

    private static <T> T proxy(Class<T> type, Impl impl) {
        return type.cast(Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(), new Class<?>[] {type},
                (self, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return switch (m.getName()) {
                            case "equals" -> self == a[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "StandIn" + type.getSimpleName();
                        };
                    }
                    return impl.call(self, m, a == null ? new Object[0] : a);
                }));
    }
}
