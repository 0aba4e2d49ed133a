package zeph.graal;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;

import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeForeignAccess;

/**
 * GraalVM Native Image Feature that registers all Panama Foreign Function & Memory
 * API downcall descriptors required for io_uring and socket operations.
 */
public class ForeignRegistrationFeature implements Feature {

    /**
     * Native Image needs every downcall descriptor at build time. A handle whose return type,
     * argument layouts or linker options match none of these entries works on the JVM but fails in
     * the built image, so any native signature added or changed elsewhere needs a matching entry
     * here.
     */
    @Override
    public void duringSetup(DuringSetupAccess access) {
        // (int, pointer) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS));

        // (int, int, int, int, pointer) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS));

        // === Variadic syscall(number, ...) descriptors ===

        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_LONG, JAVA_LONG, JAVA_INT, ADDRESS),
                Linker.Option.firstVariadicArg(1));

        // firstVariadicArg(1) fixes only the leading long argument and passes the rest as
        // variadic. The same layouts with a different variadic index count as a separate
        // descriptor.
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_LONG, JAVA_LONG, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS),
                Linker.Option.firstVariadicArg(1));

        // Each argument count used with the variadic call needs its own entry. This three-argument
        // form is distinct from the two longer forms above.
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_LONG, JAVA_LONG, JAVA_INT, JAVA_INT),
                Linker.Option.firstVariadicArg(1));

        // (int, pointer, long) -> long
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG));

        // (pointer, long, int, int, int, long) -> pointer
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_LONG));

        // (pointer, long) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG));

        // === Socket descriptors ===

        // (int, int, int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));

        // (int, pointer, int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT));

        // (int, int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT));

        // (int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));

        // (int, int, int, pointer, int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT));

        // (int, int, ...) -> int (variadic)
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT),
                Linker.Option.firstVariadicArg(2));

        // (int, int, ...int) -> int (variadic)
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT),
                Linker.Option.firstVariadicArg(2));

        // (short) -> short
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_SHORT, JAVA_SHORT));

        // (int) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));

        // (int, pointer, pointer) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, ADDRESS));

        // () -> pointer
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(ADDRESS));

        // (int) -> pointer
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(ADDRESS, JAVA_INT));

        // (pointer, pointer, pointer, pointer) -> int
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS));

        // (pointer) -> void
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.ofVoid(ADDRESS));

        // socket, bind, listen, close and setsockopt, which capture errno
        Linker.Option errno = Linker.Option.captureCallState("errno");
        RuntimeForeignAccess.registerForDowncall(FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT), errno);
        RuntimeForeignAccess.registerForDowncall(FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT), errno);
        RuntimeForeignAccess.registerForDowncall(FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT), errno);
        RuntimeForeignAccess.registerForDowncall(FunctionDescriptor.of(JAVA_INT, JAVA_INT), errno);
        RuntimeForeignAccess.registerForDowncall(
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT), errno);
    }

    @Override
    public String getDescription() {
        return "Registers Panama FFI downcalls for io_uring and socket operations";
    }
}
