/*
 * Builds a rewritten WebSocketClient and defines it in the library's own package. The class file
 * is read as a resource from the test's loader, and every method is passed through Redirects. The
 * result is defined through a private lookup in org.java_websocket.client. The applied flag, read
 * and set only inside the synchronized apply, keeps a second call from defining the class twice.
 */
package com.alberio.apm.web;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the build plugin's part for Java-WebSocket in the test's class loader: WebSocketClient's
 * own calls are redirected to WsJavaWebSocketInstrumentation (new WebSocketImpl -> init,
 * Socket.connect/getInputStream/getOutputStream, SSLSocketFactory.createSocket,
 * WebSocketImpl.startHandshake, and its onOpen/onClose/onError). The rewritten class is defined
 * before anything loads the original, so apply() must run before the first use of WebSocketClient.
 */
final class JavaWsPlugin {

    private static final String HOOKS = "com/alberio/apm/agent/impl/instrumentation/javaws/WsJavaWebSocketInstrumentation";
    private static final String CLIENT = "org/java_websocket/client/WebSocketClient";
    private static final String IMPL = "org/java_websocket/WebSocketImpl";
    /**
     * Maps a call written as owner.name plus descriptor to the name of the static hook in HOOKS
     * that takes its place.
     */
    private static final Map<String, String> CALLS = new HashMap<>();
    private static boolean applied;

    static {
        CALLS.put("java/net/Socket.connect(Ljava/net/SocketAddress;I)V", "connect");
        CALLS.put("java/net/Socket.getInputStream()Ljava/io/InputStream;", "getInputStream");
        CALLS.put("java/net/Socket.getOutputStream()Ljava/io/OutputStream;", "getOutputStream");
        CALLS.put("javax/net/ssl/SSLSocketFactory.createSocket(Ljava/net/Socket;Ljava/lang/String;IZ)Ljava/net/Socket;", "createSocket");
        CALLS.put(IMPL + ".startHandshake(Lorg/java_websocket/handshake/ClientHandshakeBuilder;)V", "startHandshake");
        CALLS.put(CLIENT + ".onOpen(Lorg/java_websocket/handshake/ServerHandshake;)V", "onOpen");
        CALLS.put(CLIENT + ".onClose(ILjava/lang/String;Z)V", "onClose");
        CALLS.put(CLIENT + ".onError(Ljava/lang/Exception;)V", "onError");
    }

    private JavaWsPlugin() {
    }

    /**
     * A second definition of the same class in one loader would fail, hence the early return once
     * the class is applied.
     */
    static synchronized void apply() throws Exception {
        if (applied) {
            return;
        }
        ClassLoader loader = JavaWsPlugin.class.getClassLoader();
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        try (InputStream in = loader.getResourceAsStream(CLIENT + ".class")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                original.write(buf, 0, n);
            }
        }
        ClassReader reader = new ClassReader(original.toByteArray());
        // Passing the reader lets the writer reuse the constant pool. COMPUTE_MAXS recomputes
        // stack sizes, since removing NEW/DUP and adding receivers as arguments changes them.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new Redirects(super.visitMethod(access, name, desc, signature, exceptions));
            }
        }, 0);
        // same loader and package as the library's classes
        MethodHandles.privateLookupIn(org.java_websocket.client.DnsResolver.class, MethodHandles.lookup())
                .defineClass(writer.toByteArray());
        // The flag is set only after defineClass succeeds, so a failed attempt can be retried.
        applied = true;
    }

    /**
     * Rewrites instructions one at a time as the reader visits them; methods outside the patterns
     * pass through unchanged.
     */
    private static final class Redirects extends MethodVisitor {
        /**
         * Set by NEW WebSocketImpl and cleared by the next DUP. This relies on the DUP directly
         * following the NEW, which is how the constructor call is compiled.
         */
        private boolean dropDup;

        Redirects(MethodVisitor next) {
            super(Opcodes.ASM9, next);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            // new WebSocketImpl(this, draft) becomes init(this, draft): NEW and DUP go
            if (opcode == Opcodes.NEW && IMPL.equals(type)) {
                // Without the NEW and DUP the stack holds only the constructor arguments, which
                // the static init takes.
                dropDup = true;
                return;
            }
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitInsn(int opcode) {
            if (dropDup && opcode == Opcodes.DUP) {
                dropDup = false;
                return;
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // The constructor descriptor keeps its arguments but returns WebSocketImpl instead of
            // void. For example,
            // (Lorg/java_websocket/WebSocketListener;Lorg/java_websocket/drafts/Draft;)V becomes
            // ...)Lorg/java_websocket/WebSocketImpl;. The returned object stands where
            // NEW/DUP/<init> would have left the new instance.
            if (opcode == Opcodes.INVOKESPECIAL && IMPL.equals(owner) && "<init>".equals(name)) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "init",
                        desc.replace(")V", ")L" + IMPL + ";"), false);
                return;
            }
            // Only INVOKEVIRTUAL calls are looked up, with a key such as
            // "java/net/Socket.connect(Ljava/net/SocketAddress;I)V".
            String hook = opcode == Opcodes.INVOKEVIRTUAL ? CALLS.get(owner + "." + name + desc) : null;
            if (hook != null) {
                // The receiver becomes the first argument: substring(1) drops the "(", so
                // Socket.connect becomes (Ljava/net/Socket;Ljava/net/SocketAddress;I)V.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, hook, "(L" + owner + ";" + desc.substring(1), false);
                return;
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }
}
