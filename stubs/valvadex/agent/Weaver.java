// Stand-in for the tracing agent's weaver.
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.jar.*;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class Weaver implements Opcodes {
	static final Map<String, ClassReader> templates = new HashMap<>();

	public static void premain(String jar, Instrumentation inst) throws Exception {
		JarFile file = new JarFile(jar);
		inst.appendToSystemClassLoaderSearch(file);
		for (JarEntry entry : Collections.list(file.entries())) {
			if (entry.getName().endsWith(".class")) {
				ClassReader reader = new ClassReader(file.getInputStream(entry));
				ClassNode t = read(reader);
				if (t.invisibleAnnotations != null && t.invisibleAnnotations.stream()
						.anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
					templates.put(t.name, reader);
				}
			}
		}
		inst.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
				try {
					return templates.containsKey(name) ? weave(read(new ClassReader(bytes)), read(templates.get(name))) : null;
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	static ClassNode read(ClassReader reader) {
		ClassNode c = new ClassNode();
		reader.accept(c, ClassReader.EXPAND_FRAMES);
		return c;
	}

	static byte[] weave(ClassNode c, ClassNode t) {
		for (FieldNode f : t.fields) {
			if (c.fields.stream().noneMatch(x -> x.name.equals(f.name))) {
				c.fields.add(f);
			}
		}
		for (MethodNode tm : t.methods) {
			for (MethodNode m : c.methods.toArray(new MethodNode[0])) {
				if (!m.name.equals(tm.name) || !m.desc.equals(tm.desc) || (tm.access & ACC_ABSTRACT) != 0) {
					continue;
				}
				if (m.name.equals("<init>")) {
					// the template's statements after super() run before each return
					AbstractInsnNode start = tm.instructions.getFirst();
					while (!(start instanceof MethodInsnNode && ((MethodInsnNode) start).owner.equals(t.superName))) {
						start = start.getNext();
					}
					for (AbstractInsnNode in : m.instructions.toArray()) {
						if (in.getOpcode() == RETURN) {
							Map<LabelNode, LabelNode> labels = new HashMap<>();
							for (AbstractInsnNode x : tm.instructions) {
								if (x instanceof LabelNode) {
									labels.put((LabelNode) x, new LabelNode());
								}
							}
							for (AbstractInsnNode x = start.getNext(); x != null; x = x.getNext()) {
								m.instructions.insertBefore(in, x.clone(labels));
							}
							m.instructions.remove(in);
						}
					}
					continue;
				}
				m.name += "$origin";
				for (AbstractInsnNode in : tm.instructions.toArray()) {
					if (in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
						tm.instructions.insertBefore(in, new VarInsnNode(ALOAD, 0));
						int slot = 1;
						for (Type arg : Type.getArgumentTypes(tm.desc)) {
							tm.instructions.insertBefore(in, new VarInsnNode(arg.getOpcode(ILOAD), slot));
							slot += arg.getSize();
						}
						tm.instructions.set(in, new MethodInsnNode(INVOKESPECIAL, c.name, m.name, m.desc, false));
					}
				}
				c.methods.add(tm);
			}
		}
		ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		c.accept(w);
		return w.toByteArray();
	}
}
