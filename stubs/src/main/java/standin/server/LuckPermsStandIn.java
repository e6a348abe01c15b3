// Stand-in for the LuckPerms plugin: registers itself with the real API's LuckPermsProvider.
// Its ContextManager keeps the registered calculators and caches each subject's contexts until
// signalContextUpdate; java.lang.reflect.Proxy answers the API's other members with null.
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ContextManager;

public final class LuckPermsStandIn implements InvocationHandler {
    private final List<ContextCalculator<Object>> calculators = new CopyOnWriteArrayList<>();
    private final Map<Object, String> contexts = new ConcurrentHashMap<>();

    static LuckPermsStandIn install() throws ReflectiveOperationException {
        LuckPermsStandIn standIn = new LuckPermsStandIn();
        Object contextManager = Proxy.newProxyInstance(ContextManager.class.getClassLoader(),
                new Class<?>[]{ContextManager.class}, standIn);
        Object luckPerms = Proxy.newProxyInstance(LuckPerms.class.getClassLoader(), new Class<?>[]{LuckPerms.class},
                (proxy, method, args) -> method.getName().equals("getContextManager") ? contextManager : null);
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, luckPerms);
        return standIn;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "registerCalculator" -> this.calculators.add((ContextCalculator<Object>) args[0]);
            case "unregisterCalculator" -> this.calculators.remove(args[0]);
            case "signalContextUpdate" -> this.contexts.remove(args[0]);
            default -> {
            }
        }
        // Every other ContextManager method answers null, and one with a primitive return type
        // makes the proxy throw NullPointerException.
        return null;
    }

    /** The subject's contexts, as calculated when last asked after a change. */
    String contexts(Object subject) {
        return this.contexts.computeIfAbsent(subject, ignored -> {
            List<String> found = new ArrayList<>();
            ContextConsumer consumer = (key, value) -> found.add(key + "=" + value);
            this.calculators.forEach(calculator -> calculator.calculate(subject, consumer));
            return String.join(" ", found);
        });
    }
}
