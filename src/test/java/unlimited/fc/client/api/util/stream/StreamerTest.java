/*
 * Drives Streamer pipelines end to end: a filtered walk of a folder tree, mapping, collapsing into
 * batches and joined strings, a walk that goes on after files are deleted, concatenation past
 * empty streams, expansion, parallel consumption and streams fed from blocking queues. Each test
 * builds a stream, drains it with asList or forEach, and compares the result with a fixed
 * expectation.
 */
package unlimited.fc.client.api.util.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.core.util.tuple.Single;

class StreamerTest {

	@Test
	void walksFolderTreeFilteredAndCollapsedIntoBatches(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("sub/deeper"));
		// Each of the five files is one byte; three end in .txt, spread over three depths.
		for (String name : new String[] { "a.txt", "b.log", "sub/c.txt", "sub/e.log", "sub/deeper/d.txt" })
			Files.write(dir.resolve(name), new byte[] { 1 });

		// the walk's filter must let folders through to go down into them
		StreamFilter<Path> txtOrFolder = p -> Files.isDirectory(p) || p.toString().endsWith(".txt");
		// Collapsing three names in groups of two gives batches of 2 and 1. Walk order is not
		// fixed, so the names are then compared as a set.
		List<LinkedList<String>> batches = Streamer.getDirectoryStream(dir, txtOrFolder)
				.filter(Common.PATH_DIR_FILTER) // drops the folders
				.mapTo(Common.PATH_TO_NAME)
				.collapse(Common.<String> getCollectionCollapser(2))
				.asList();

		assertEquals(Arrays.asList(2, 1), Arrays.asList(batches.get(0).size(), batches.get(1).size()));
		Set<String> names = new HashSet<>();
		batches.forEach(names::addAll);
		assertEquals(new HashSet<>(Arrays.asList("a.txt", "c.txt", "d.txt")), names);
	}

	@Test
	void stringAppenderJoinsEachElementOnce() throws Exception {
		// All three strings end up in one Single, joined with commas.
		List<Single<String>> joined = Streamer.buildCollectionStream(Arrays.asList("a", "b", "c"))
				.collapse(Common.getStringAppender(","))
				.asList();
		assertEquals("a,b,c", joined.get(0).getFirst());
		// a group that is full with its first element takes no second one
		assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3)),
				Streamer.buildCollectionStream(Arrays.asList(1, 2, 3)).collapse(Common.<Integer> getCollectionCollapser(1)).asList());
	}

	@Test
	void pathWalkGoesOnPastPathsRemovedMidWalk(@TempDir Path dir) throws Exception {
		// Two folders of five files each.
		for (String sub : new String[] { "s", "t" })
			for (int i = 0; i < 5; i++)
				Files.write(Files.createDirectories(dir.resolve(sub)).resolve("f" + i), new byte[] { 1 });
		// a queue of one holds the walker back in the first folder while its files are removed
		Streamer<Path> walk = new Streamer<>(new PathStreamProducer(dir, 1));
		// The first element is one of the two folders, which the loop then empties.
		Path first = walk.next();
		for (int i = 0; i < 5; i++)
			Files.delete(first.resolve("f" + i));
		Path other = dir.resolve(first.endsWith("s") ? "t" : "s");
		// The timeout turns a walker stuck on the deleted files into a failure, and the other
		// folder with its files must still come through.
		List<Path> rest = assertTimeoutPreemptively(Duration.ofSeconds(10), walk::asList);
		assertTrue(rest.containsAll(Arrays.asList(other, other.resolve("f0"), other.resolve("f4"))), rest.toString());
	}

	@Test
	void severalStreamsGoOnPastAnEmptyOne() {
		List<Integer> none = Collections.emptyList();
		// The empty middle stream must not end the whole stream, and the same holds when an empty
		// stream is first in a concat.
		assertEquals(Arrays.asList(1, 2, 3), MultiStreamProducer.build(Arrays.asList(
				Streamer.buildCollectionStream(Arrays.asList(1, 2)),
				Streamer.buildCollectionStream(none),
				Streamer.buildCollectionStream(Arrays.asList(3)))).asList());
		assertEquals(Arrays.asList(4), Streamer.concat(Streamer.buildCollectionStream(none),
				Streamer.buildCollectionStream(Arrays.asList(4))).asList());
	}

	@Test
	void expansionGoesOnPastAnEmptyExpansion() throws Exception {
		// 0 expands to nothing, 2 to [2, 2] and 1 to [1], giving [2, 2, 1].
		List<Integer> expanded = Streamer.buildCollectionStream(Arrays.asList(0, 2, 1))
				.expandTo(new Expander<Integer, Integer>() {
					public Streamer<Integer> expand(Integer n) {
						return Streamer.buildCollectionStream(Collections.nCopies(n, n));
					}
				}).asList();
		assertEquals(Arrays.asList(2, 2, 1), expanded);
	}

	@Test
	void parallelConsumerTakesEveryElementAndForEachReturns() {
		Set<Integer> seen = ConcurrentHashMap.newKeySet();
		List<Integer> input = new LinkedList<>();
		for (int i = 0; i < 50; i++)
			input.add(i);
		// The timeout checks that forEach returns after all 50 elements; the set comparison
		// ignores the order the parallel consumer saw them in.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Streamer.buildCollectionStream(input)
				.forEach(new ParallelStreamConsumer<Integer>() {
					public void asynchConsume(Integer in) {
						seen.add(in);
					}
				}));
		assertEquals(new HashSet<>(input), seen);
	}

	@Test
	void blockingQueueStreamEndsAtItsMarkerOrAtTimeoutWhenItHasNone() throws Exception {
		// finish puts "END" on the queue, and the stream stops there without yielding it.
		BlockingQueueProducer<String> marked = new BlockingQueueProducer<>("END");
		marked.add("a");
		marked.add("b");
		marked.finish();
		assertEquals(Arrays.asList("a", "b"), new Streamer<>(marked).asList());

		// without a marker the poll timeout ends the stream; finish and close must not offer null
		BlockingQueueProducer<String> unmarked = BlockingQueueProducer.build(new LinkedBlockingQueue<String>(), 50);
		unmarked.add("x");
		unmarked.finish();
		assertEquals(Arrays.asList("x"), new Streamer<>(unmarked).asList());
		unmarked.close();

		// finish on a full bounded queue waits for room instead of dropping the marker
		BlockingQueueProducer<String> full = new BlockingQueueProducer<>("END", 1);
		full.add("a");
		// With a capacity of one, the queue already holds "a", so the finisher blocks until the
		// stream below takes "a" and makes room for the marker.
		Thread finisher = new Thread(full::finish);
		finisher.start();
		finisher.join(200);
		assertEquals(Arrays.asList("a"), assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new Streamer<>(full).asList()));
	}
}
