package codec.timing;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the lite messages (GeneratedMessageLite's part these files call): a default-instance
 * registry and the dynamicMethod dispatch, where 2 makes a new builder.
 */
public abstract class MessageBase {
    public static final ConcurrentHashMap<Class<?>, MessageBase> defaultInstances = new ConcurrentHashMap<Class<?>, MessageBase>();

    public static void registerDefaultInstance(Class<?> type, MessageBase instance) {
        defaultInstances.put(type, instance);
    }

    public abstract Object dynamicMethod(int methodToInvoke);

    public final MessageBuilderBase createBuilder() {
        return (MessageBuilderBase) dynamicMethod(DispatchTable.NEW_BUILDER);
    }
}
