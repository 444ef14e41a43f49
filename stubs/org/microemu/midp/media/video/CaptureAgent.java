/*
 * Device stand-in, part of the camera: the host's Manager.createPlayer(String) always answers
 * null and has no hook, so this Java agent (started with -javaagent, see the README) makes it ask
 * CapturePlayer.createPlayer first: "capture://..." gets the stand-in camera, every other locator
 * the host's own answer. The program's code is unchanged.
 */
package org.microemu.midp.media.video;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CaptureAgent implements ClassFileTransformer {
    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new CaptureAgent());
    }

    public byte[] transform(ClassLoader loader, String name, Class redefined, ProtectionDomain pd, byte[] bytes) {
        if (!"javax/microedition/media/Manager".equals(name)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String mname, String desc, String sig, String[] exc) {
                MethodVisitor mv = super.visitMethod(access, mname, desc, sig, exc);
                if (!mname.equals("createPlayer") || !desc.equals("(Ljava/lang/String;)Ljavax/microedition/media/Player;")) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitCode() {
                        super.visitCode();
                        Label host = new Label();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "org/microemu/midp/media/video/CapturePlayer",
                                "createPlayer", "(Ljava/lang/String;)Ljavax/microedition/media/Player;");
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitJumpInsn(Opcodes.IFNULL, host);
                        mv.visitInsn(Opcodes.ARETURN);
                        mv.visitLabel(host);
                        mv.visitInsn(Opcodes.POP);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
