/*
 * Runs the ring on the running kernel. One test reuses the NOP round trip in IoUringTest.main by
 * capturing what it prints to stdout. The others check that setup with zero entries fails and that
 * getSqe returns null once the submission queue is full, then gives slots again after submit and
 * enter.
 */
package zeph.uring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The ring on the running kernel: the NOP round trip of IoUringTest and the setup and queue limits.
 */
class IoUringSetupTest {

    @Test
    void nopComesBackWithItsUserData() {
        // stdout is swapped for a buffer and restored in finally, so output from later tests is
        // never captured, even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            IoUringTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = captured.toString();
        assertTrue(text.contains("CQE user_data: 12345"), text);
        assertTrue(text.contains("CQE result: 0"), text);
        assertTrue(text.contains("All tests passed!"), text);
    }

    @Test
    void setupWithNoEntriesThrows() {
        // A ring with zero entries must fail to set up; any exception type is accepted.
        assertThrows(Exception.class, () -> new IoUring(0, 0));
    }

    @Test
    void getSqeReturnsNullOnceTheQueueIsFull() throws Exception {
        try (IoUring ring = new IoUring(4, 0)) {
            // The loop bound comes from getSqEntries rather than the requested 4, so it matches
            // however many entries the ring actually has.
            for (int i = 0; i < ring.getSqEntries(); i++) {
                assertNotNull(ring.getSqe());
            }
            assertNull(ring.getSqe());
            // Submitting frees the slots again once the kernel has consumed them.
            ring.submit();
            // enter must report every queued entry as submitted before the queue hands out a slot
            // again.
            assertEquals(ring.getSqEntries(), ring.enter(ring.getSqEntries(), 0, 0));
            assertNotNull(ring.getSqe());
        }
    }
}
