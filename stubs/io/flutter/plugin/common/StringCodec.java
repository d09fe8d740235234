// Stand-in for Flutter's StringCodec: messages stay in process, so nothing is encoded.
package io.flutter.plugin.common;

public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();
}
