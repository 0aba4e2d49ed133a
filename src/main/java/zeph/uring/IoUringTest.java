/*
 * Runs standalone to open an io_uring and print its descriptor, queue sizes and feature bits. It
 * then pushes one NOP with user data 12345 through submission, enter and completion, and checks
 * the tag and the result that come back.
 */
package zeph.uring;

import java.lang.foreign.MemorySegment;

/**
 * Simple test to verify io_uring initialization works.
 */
public class IoUringTest {
    public static void main(String[] args) {
        System.out.println("Testing io_uring initialization...");
        System.out.println("Java version: " + System.getProperty("java.version"));
        System.out.println("OS: " + System.getProperty("os.name"));

        // Asks for 256 entries with no setup flags. Try-with-resources closes the ring even when a
        // check below throws.
        try (IoUring ring = new IoUring(256, 0)) {
            System.out.println("io_uring initialized successfully!");
            System.out.println("Ring FD: " + ring.getRingFd());
            System.out.println("SQ entries: " + ring.getSqEntries());
            System.out.println("CQ entries: " + ring.getCqEntries());
            System.out.println("Features: 0x" + Integer.toHexString(ring.getFeatures()));

            // Test a NOP operation
            System.out.println("\nTesting NOP operation...");
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                // The user data is copied unchanged into the completion, and the check below
                // compares against it.
                ring.prepareNop(sqe, 12345L);
                ring.submit();

                // Wait for completion (flags = 1: get events)
                int submitted = ring.enter(1, 1, 1);
                System.out.println("Submitted: " + submitted);

                // A null return means no completion is waiting, which is reported as a failure.
                MemorySegment cqe = ring.peekCqe();
                if (cqe != null) {
                    long userData = IoUring.getUserData(cqe);
                    int result = IoUring.getResult(cqe);
                    System.out.println("CQE user_data: " + userData);
                    System.out.println("CQE result: " + result);
                    // The entry is consumed before the check, so the completion queue is advanced
                    // even when the check fails.
                    ring.advanceCq();
                    // A NOP that completes normally reports result 0.
                    if (userData != 12345L || result != 0) {
                        throw new Exception("NOP completed with user_data " + userData + ", result " + result);
                    }
                    System.out.println("NOP test passed!");
                } else {
                    throw new Exception("No CQE available");
                }
            } else {
                throw new Exception("Could not get SQE");
            }

            // Printed only when the NOP completed as prepared.
            System.out.println("\nAll tests passed!");
        } catch (Exception e) {
            // Failures only print a message and a stack trace. main still returns normally
            // afterward.
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
