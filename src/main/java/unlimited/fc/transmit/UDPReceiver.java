/*
 * Receives one file over UDP and writes it to disk through a staged pipeline. Each socket's
 * receiver thread queues pooled datagrams; processor threads decode them, decrypting when a key is
 * set, and build per-block buffers from data packets. A complete block goes through a verifier
 * thread to fork-join tasks that decompress and MD5-check it, then to writer threads that write it
 * at its file offset; a failed block is reset for resending. Replies go to the lowest-port sender
 * seen. initialize must precede runTask, which waits for the receivers, then drains each stage,
 * truncates the file at the first unwritten block and notifies observers.
 */
package unlimited.fc.transmit;

import java.io.IOError;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.session.ServiceVersion;
import unlimited.core.session.SessionHost;
import unlimited.core.session.SocketOptions;
import unlimited.core.session.Tasks;
import unlimited.core.util.BitFlags;
import unlimited.core.util.BlockDigests;
import unlimited.core.util.BufferPool;
import unlimited.core.util.DatagramSockets;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.IndexMap;
import unlimited.core.util.IntList;
import unlimited.core.util.PacketPool;
import unlimited.core.util.Platform;
import unlimited.core.util.Stopwatch;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.com.FCException;
import unlimited.fc.transmit.stats.RateMeter;
import unlimited.fc.transmit.stats.ZipRatioTracker;

/**
 * Receives a file sent over UDP
 *
 */
public class UDPReceiver extends Tasks.ObservableTask implements TransferStatus {

    /**
     * Runs one BlockMd5Verifier task per completed block handed over by the verifier thread; it is
     * shut down in joinVerifier once that thread has been joined.
     */
    private final ForkJoinPool md5Pool = new ForkJoinPool();
    
    private static Logger logger = Logger.getLogger(UDPReceiver.class.getName());
    static boolean finished = false;
    int retries = 0;

    /**
     * Failure threshold for consecutive socket timeouts before the first packet, and the limit on
     * consecutive failed queue offers; receivePackets raises the timeout threshold to at least
     * 60,000 ms once data arrives.
     */
    final static int DEFAULT_TIMEOUT_MS = 5 * 1000;
    /**
     * Bounds each thread join at shutdown and also the total time waitForWriteQueue waits for the
     * write queue to empty.
     */
    final static int JOIN_TIMEOUT_MS = 60 * 1000;
    /**
     * Capacity of packetQueue; when it is full, a receiver waits up to 500 ms per packet before
     * sending a status packet to the sender.
     */
    final static int QUEUE_CAPACITY = 500;
    final static String ANY_ADDRESS = "0.0.0.0";
    
    
    /**
     * Each debug switch is read once when the class loads and is on only when its system property
     * is exactly the string true.
     */
    static boolean debugUdp = System.getProperty("unlimited.fc.direct_debug_udp") != null && System.getProperty("unlimited.fc.direct_debug_udp").equals("true");
    static boolean debugWrite = System.getProperty("unlimited.fc.direct_debug_write") != null && System.getProperty("unlimited.fc.direct_debug_write").equals("true");
    /**
     * When set, writers skip the FileChannel force that otherwise follows every block write.
     */
    static boolean forceFlushDisabled = System.getProperty("unlimited.fc.disableForceFlush") != null && System.getProperty("unlimited.fc.disableForceFlush").equals("true");
    /**
     * When set, receivePackets calls checkSlowReceive after every received packet.
     */
    static boolean slowReceiveDetection = System.getProperty("unlimited.fc.enableSlowReceiveDetection") != null && System.getProperty("unlimited.fc.enableSlowReceiveDetection").equals("true");
    
    /**
     * Compared against the number of consecutive one-second socket timeouts multiplied by 1,000;
     * once exceeded the transfer fails.
     */
    private int receiveTimeout = DEFAULT_TIMEOUT_MS; //in ms
    /**
     * Local ports to bind; createSockets replaces an entry of -1 with the ephemeral port the
     * socket was given.
     */
    private int ports[] = null;
    private String localAddress = ANY_ADDRESS;

    /**
     * Number of blockSize pieces the file is divided into; set by initialize and used to size
     * every per-block array.
     */
    int blockCount = 0;
    private Path filePath = null;
    /**
     * Only one channel is opened; all writers share it and do position-then-write on it under its
     * lock.
     */
    private SeekableByteChannel channels[] = null;

    // recipient file size
    private long fileSize;
    /**
     * Progress bytes: uncompressed data is credited per accepted packet, compressed blocks only
     * once written. getCompletedBytes caps it at fileSize.
     */
    private volatile long completedBytes = 0;

    DatagramSocket[] sockets = null;
    /**
     * Chosen together with the remote address by updateRemote, so replies leave from the socket
     * that heard that sender.
     */
    private DatagramSocket remoteSocket = null; //socket to use to send data back to transmitter
    /**
     * These AtEnd fields are snapshots taken at the end of shutdownThreads, so observers read the
     * final outcome rather than live flags.
     */
    private boolean abortedAtEnd;
    private boolean pendingCompleteAtEnd = false;
    private boolean filesClosed = false;

    /**
     * Set per block once its bytes have been written and forced; findFirstMissingBlock uses it to
     * choose the truncation point.
     */
    private boolean blockWritten[] = null;
    private boolean started = false;
    private boolean failedAtEnd;
    private boolean pendingComplete = false;
    private boolean aborted = false;
    private boolean failed = false;
    private boolean stopRequested = false;
    /**
     * Incremented by the full block length as soon as a writer dequeues a block, before the write
     * itself.
     */
    private long bytesWritten = 0;
    private long goodPackets = 0;
    /**
     * Counts every data packet parsed, whatever its session; it is the denominator in
     * getLossPercent and separates no-data failures from receive timeouts.
     */
    private long validPackets = 0;
    private long corruptPackets = 0;
    private long invalidLengthPackets = 0;

    /**
     * Each PacketProcessor counts it down on start; with a count of one, the first processor to
     * start releases every receiver waiting on it.
     */
    final CountDownLatch startLatch = new CountDownLatch(1);

    //for keeping track of where blocks are written
    private long fileOffset = 0;
    /**
     * Number of packets accepted into each block, read through getBlockPacketCount.
     */
    private long[] blockPacketCounts = null;

    // if a transfer starts over the current session, then
    // all data packets that contain the old session must be ignored
    int wastedPackets = 0;
    int noBufferCount = 0;
    int alreadyCompleteCount = 0;
    long startTime = 0;
    long endTime = 0;
    int readAhead = 0;
    /**
     * Blocks marked received by markBlockReceived; later data packets for a marked block are only
     * counted as already complete, and a block check for it sends fresh ACKs.
     */
    BitFlags blockBitmap = null;
    /**
     * initialize fills it with -1; handleBlockCheck compares a block's entry with the check's echo
     * id before responding.
     */
    int[] blockIds = null;
    /**
     * Created on the first MD5 packet; records which blocks have a stored digest.
     */
    private BitFlags md5Blocks = null;

    /**
     * Per-block missing packet numbers, handed out and cleared by takeMissingPackets and cleared
     * again when a block is written or fails verification.
     */
    int[][] missingPackets = null; // for requesting dropped packets

    /**
     * Per-block assembly objects, created on a block's first accepted data packet with a buffer
     * borrowed from bufferPool.
     */
    FileBlock[] blocks = null;
    /**
     * Counts written blocks across all writer threads; pendingComplete turns true when it reaches
     * blockCount.
     */
    private final AtomicInteger writtenCount = new AtomicInteger();
    /**
     * Set after a block is written, so a block that completes again is not queued for verification
     * a second time.
     */
    private boolean[] blockFinished = null;
    /**
     * Written block indexes queued when ackPerBlock is true; nextPendingBlock reads the first
     * entry.
     */
    private IntList pendingBlocks = new IntList();
    private boolean receiving;

    private String errorMessage = "";
    unlimited.fc.crypto.PacketCipher packetCipher = null;
    /**
     * Reply destination chosen by updateRemote; a port of -1 means no packet has been seen yet.
     */
    InetAddress remoteAddress = null;
    int remotePort = -1;

    private boolean transferError;
    private String transferName;
    /**
     * Data, block-check and ack packets carry this id; data packets and checks carrying another id
     * are otherwise ignored.
     */
    private int sessionId = 0;
    long totalBytesReceived = 0;
    /**
     * Tracks raw received bytes; its rate is the value sent in every status packet.
     */
    final RateMeter packetMeter = new RateMeter(500);
    final RateMeter blockMeter = new RateMeter(500);
    /**
     * Payload bytes held in block buffers and not yet written; raised per accepted packet and
     * lowered by a block's pending bytes when a writer takes it.
     */
    long bufferedBytes = 0;
    int emptyCount = 0;
    /**
     * Mutable holder so applyCipherPadding can change the expected packet length in place.
     */
    public class PacketLength {
        int length;
    }
    int lostPackets = 0;


    /**
     * Block indexes added by requestBlock without duplicates and drained by takeRequestedBlocks.
     */
    List<Integer> requestedBlocks = new ArrayList<>();
    BufferPool bufferPool;

    /**
     * Set in initialize to windowSize plus writerThreads.
     */
    int readyBlockLimit = 0;

    private Object ackLock = new Object();
    /**
     * Running total of packet numbers passed to sendMissingPackets, updated under ackLock; the
     * numerator of getLossPercent.
     */
    long missingPacketCount = 0;
    long unusedCounter = 0;
    long retransmittedBytes = 0;
    BlockDigests md5Verifier = null;
    /**
     * Counter updated by writers for debug output only; completion is decided from writtenCount.
     */
    int writtenBlocks = 0;
    BlockWriter[] blockWriters = null;
    /**
     * Both queues are unbounded; a consumer stops when it takes a block whose index is -1, and
     * shutdown offers PoisonBlock instances for this.
     */
    BlockingQueue<FileBlock> writeQueue = null;
    BlockVerifierThread verifierThread = null;
    BlockingQueue<FileBlock> verifyQueue = null;

    /**
     * Switched to false by the first echo packet; notifyBlockDone uses it to choose between
     * queuing the block in pendingBlocks and acking it at once.
     */
    boolean ackPerBlock = true; //true if transmitter uses ack per block.  False if transmitter uses selective NAKs

    Stopwatch timer = new Stopwatch();

    // each echo packet chain is exchanged between just one specific
    // machine, so its unique to them
    private int echoId = 0;

    private int queueOverflows = 0;
    
    // whether or not each block has included an MD5 packet
    boolean md5Enabled = false;

    /**
     * Shared settings; setters such as setBlockSize and setWindowSize write straight into it.
     */
    TransferConfig config = null;
    PacketProcessor[] packetProcessors = null;
    /**
     * Bounded hand-off from receivers to processors; every entry except EMPTY holds a packet
     * borrowed from packetPool that the consumer returns to the pool.
     */
    BlockingQueue<ReceivedPacket> packetQueue = null;
    PacketPool packetPool = null;
    /**
     * Per-block monitors created lazily under the array's own lock, so packets for different
     * blocks are handled in parallel while one block's packets are serialized.
     */
    Object[] blockLocks = null;
    
    /**
     * Accumulators for the stats thread: each group sums busy nanoseconds and bytes since its
     * StatStart time and is reset by the matching update method.
     */
    volatile long writeNanos = 0;
    volatile long writeBytesSinceStat = 0;
    volatile long writeStatStart = 0;
    volatile long processNanos = 0;
    volatile long processBytes = 0;
    volatile long processStatStart = 0;
    volatile long receiveNanos = 0;
    volatile long receiveBytes = 0;
    volatile long receiveStatStart = 0;
    volatile long zipTime = 0;
    volatile long zipBytes = 0;
    volatile long zipCount = 0;
    volatile long zipStatStart = 0;
    volatile long md5Nanos = 0;
    volatile long md5Bytes = 0;
    volatile long md5StatStart = 0;

    // bytes are always written into same memory array
    private ByteBuffer metricsBuffer = null;
    SessionHost host = null;
    unlimited.fc.ports.PortPool portPool = null;
    /**
     * Blocks that currently hold a pool buffer; describeState lists their progress and writers
     * remove them.
     */
    IndexMap<Integer, Integer> activeBlocks
            = new IndexMap<Integer, Integer>();
    private boolean bandwidthOverride;
    private boolean syncWrite;

    private PacketReceiverThread[] packetReceivers;
    private final ZipRatioTracker zipRatio = new ZipRatioTracker();

    /**
     * Consecutive five-second samples in which the receive speed was below 10.
     */
    int slowCount = 0;
    long lastSlowCheck = Stopwatch.now();
    private final Object zipLock = new Object();
    private boolean md5ThreadsDone = false;
    /**
     * Guards creation of md5Blocks and the MD5 stats accumulators.
     */
    final Object md5Lock = new Object();

    /**
     * Constructs a UDPReceiver that opens its own sockets on the given ports
     * @param file file to receive to
     * @param fileSize file size of the file to transfer
     * @param ports
     * @param config
     * @param host
     */
    public UDPReceiver(Path file, long fileSize, int[] ports, TransferConfig config, SessionHost host) {
        // Delegates with the wildcard local address and no port pool, so ports are not returned to
        // any pool on close.
        this(file, fileSize, ports, ANY_ADDRESS, config, host, null);
    }

    /**
     * Constructs a UDPReceiver using the given sockets as the receive sockets
     * @param file file to receive to
     * @param fileSize file size of the file to transfer
     * @param sockets
     * @param config
     * @param host
     */
    public UDPReceiver(Path file, long fileSize, DatagramSocket[] sockets, TransferConfig config, SessionHost host) {
        // Passes the wildcard local address; sockets supplied this way are configured in
        // initialize instead of being created.
        this(file, fileSize, sockets, ANY_ADDRESS, config, host);
    }

    /**
     * Constructs a UDPReceiver that opens its own sockets on the given ports
     * @param file file to receive to
     * @param fileSize file size of the file to transfer
     * @param ports
     * @param localAddress
     * @param config
     * @param host
     * @param portPool
     */
    public UDPReceiver(Path file, long fileSize, int[] ports, String localAddress, TransferConfig config, SessionHost host, unlimited.fc.ports.PortPool portPool) {

        // Only stores the arguments; no file or socket is opened until initialize.
        this.host = host;

        this.fileSize = fileSize;
        this.ports = ports;
        this.localAddress = localAddress;
        this.filePath = file;
        this.config = config;
        this.portPool = portPool;

    }

    /**
     * Opens the target for writing, creating it if absent; without TRUNCATE_EXISTING the existing
     * bytes stay. With unlimited.fc.preallocation set to true, the space for the transfer is taken
     * to sit at the end of the file, so block 0 starts at the current size minus fileSize;
     * otherwise blocks are written after any existing content. Example: a preallocated 12,000-byte
     * file receiving 10,000 bytes starts at offset 2,000. If the size cannot be read, the offset
     * is 0.
     */
    private void openChannels(Path file) throws IOException {

        channels = new SeekableByteChannel[1];
        for (int i = 0; i < channels.length; i++) {

            channels[i] = Files.newByteChannel(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);

        }

        try {

            if (System.getProperty("unlimited.fc.preallocation") != null && System.getProperty("unlimited.fc.preallocation").equals("true")) {

                fileOffset = Files.size(file) - fileSize;

            } else {

                fileOffset = Files.size(file);

            }

        } catch (IOException err) {

            fileOffset = 0;

        }
    }

    /**
     * Constructs a UDPReceiver using the given sockets as the receive sockets
     * @param file file to receive to
     * @param fileSize file size of the file to transfer
     * @param sockets
     * @param localAddress
     * @param config
     * @param host
     */
    public UDPReceiver(Path file, long fileSize, DatagramSocket[] sockets, String localAddress, TransferConfig config, SessionHost host) {
        this.host = host;

        this.fileSize = fileSize;
        this.sockets = sockets;
        this.localAddress = localAddress;
        this.filePath = file;
        this.config = config;
    }

    /**
     * Binds one socket per port, writing the chosen port back into the caller's array for any -1
     * entry, then sets the platform receive buffer, a one-second read timeout and SocketOptions.
     * The one-second timeout is what lets receivePackets treat each timeout as one second. If any
     * step fails, every socket already opened is closed before the error is rethrown, so no port
     * stays bound.
     */
    private DatagramSocket[] createSockets(int[] ports, String address) throws IOException {

        DatagramSocket[] sockets = new DatagramSocket[ports.length];
        try {

            for (int i = 0; i < sockets.length; i++) {

                if (ports[i] == -1) {

                    sockets[i] = new DatagramSocket();
                    ports[i] = sockets[i].getLocalPort();

                } else {

                    sockets[i] = DatagramSockets.bind(ports[i], address);

                }
                int socketSize = Platform.getReceiveBufferSize();
                sockets[i].setReceiveBufferSize(socketSize);
                sockets[i].setSoTimeout(1000);

                SocketOptions.apply(sockets[i]);

            }

        } catch (IOException | RuntimeException err) {

            // close the sockets bound before the failure
            for (DatagramSocket socket : sockets) {

                if (socket != null) {

                    socket.close();

                }

            }
            throw err;

        }

        return sockets;

    }

    /**
     * Initializes the receiver.
     * @return true once initialization is done
     * @throws IOException if there's a problem opening/setting up files for recieving the blocks
     */
    public boolean initialize(String transferName) throws IOException, FCException {

        // The file is opened first so that a failure in any later step can close it in the catch.
        // Every per-block array is sized from blockCount before any socket exists. Any
        // IOException, RuntimeException or Error closes the channel, is logged and rethrown,
        // leaving started false so runTask does nothing.
        try {

            openChannels(filePath);

            // A non-positive chunk size would stop writeToChannel's chunk loop from ever
            // advancing, so it is rejected here.
            if (config.writeChunkSize <= 0) {

                throw FCException.create("Illegal write buffer size");

            }

            //compute number of blocks
            blockCount = computeBlockCount();

            // init meters etc

            blockBitmap = new BitFlags(blockCount);
            blockFinished = new boolean[blockCount];
            blockPacketCounts = new long[blockCount];

            blockLocks = new Object[blockCount];
            missingPackets = new int[blockCount][];
            blockIds = new int[blockCount];
            Arrays.fill(blockIds, -1);

            blockWritten = new boolean[blockCount];

            // init buffers, readers,blocks
            blocks = new FileBlock[blockCount];
            writeQueue = new LinkedBlockingQueue<FileBlock>();
            verifyQueue = new LinkedBlockingQueue<FileBlock>();

            readyBlockLimit = config.windowSize + config.writerThreads;

            bufferPool = BufferPool.getInstance();

            // Supplied sockets get the same receive buffer size and one-second timeout as created
            // ones; SocketOptions.apply runs only on sockets created by createSockets.
            if (sockets == null) {

                sockets = createSockets(ports, localAddress);

            } else {

                int socketSize = Platform.getReceiveBufferSize();
                for (int i = 0; i < sockets.length; i++) {
                    
                    sockets[i].setReceiveBufferSize(socketSize);
                    sockets[i].setSoTimeout(1000);
                }
                
            }

            // Holds one expected digest per block, filled by handleMd5Packet and checked by
            // BlockMd5Verifier.
            md5Verifier = new BlockDigests(blockCount);

        } catch (IOException | RuntimeException | Error err) {

            closeChannels();
            unlimited.fc.logging.ErrorLogger.log(err);

            throw err;

        }

        started = true;
        return started;
    }

    /**
     * Closes the channels and ignores close errors; used when initialize fails, while closeFiles
     * is used at shutdown.
     */
    void closeChannels() {

        if (channels != null) {

            for (SeekableByteChannel channel : channels) {

                if (channel != null) {

                    try {

                        channel.close();

                    } catch (Exception err) {
                    }

                }

            }

        }

    }

    /**
     * Computes the number of blocks needed to divide up fileSize
     * @return the number of blocks needed to divide up fileSize
     */
    private int computeBlockCount() {

        // Ceiling division: 10,500,000 bytes with 1,000,000-byte blocks gives 10 whole blocks plus
        // 1 for the 500,000-byte remainder, 11 in all. A zero-byte file gives 0 blocks.
        int n = (int) (fileSize / config.blockSize);
        if (fileSize % config.blockSize != 0)
            n++;
        return n;

    }

    /**
     * Returns the length in bytes of the given block
     */
    private int blockLength(int blockIndex) {

        // Only the last block can be short; with the figures above, block 10 is 500,000 bytes.
        // When fileSize is an exact multiple, the remainder is 0 and the last block is full
        // length.
        int len = 0;
        if (blockIndex == blockCount - 1) {

            len = (int) (fileSize % config.blockSize);
            if (len == 0)
                len = config.blockSize;

        } else {

            len = config.blockSize;

        }

        return len;

    }

    /**
     * Returns the queued indexes in list order and empties the list, so each request is handed out
     * once.
     */
    public int[] takeRequestedBlocks() {

        Object[] objArray = requestedBlocks.toArray();
        requestedBlocks.clear();

        int[] retval = new int[objArray.length];
        for (int i = 0; i < objArray.length; i++) {

            retval[i] = ((Integer) objArray[i]).intValue();

        }

        return retval;

    }

    /**
     * An index that is already queued is not added again.
     */
    public void requestBlock(int blockId) {

        Integer boxedId = blockId;
        if (!requestedBlocks.contains(boxedId)) {

            requestedBlocks.add(boxedId);
        }
    }

    /**
     * Returns a copy of the block's missing list and clears it; a block with no list gives an
     * empty array, never null.
     */
    public int[] takeMissingPackets(int blockId) {

        if (missingPackets[blockId] == null) {

            return new int[0];
        }

        int[] retval = missingPackets[blockId].clone();
        missingPackets[blockId] = null;

        return retval;
    }

    /**
     * Once set, decodePacket decrypts every incoming packet and applyCipherPadding enlarges the
     * expected packet length; the padding is applied only if the key is set before runTask.
     */
    public void setCipherKey(byte[] key) throws NoSuchAlgorithmException {

        this.packetCipher = new unlimited.fc.crypto.PacketCipher(key, 1);

    }

    /**
     * Entry point for each queued packet on a processor thread. Receive counters use the decoded
     * length before the type byte is read, and updateRemote runs for every packet so replies
     * follow the best-known sender. The first byte selects the handler, which reads its fields
     * from the buffer positioned just after that byte. An exception from a handler is logged and
     * the packet dropped, so one bad packet does not stop the processor.
     */
    private void handlePacket(UDPReceiver.ReceivedPacket receivedPacket, PacketProcessor processor) {

        ByteBuffer buf = decodePacket(receivedPacket.packet);
        long readLength = buf.limit();

        packetMeter.add(readLength);
        totalBytesReceived += readLength;

        try {

            updateRemote(receivedPacket);

            byte packetType = buf.get();
            processor.typeCounter.record(packetType);
            switch (packetType) {

                case 0: {

                    handleDataPacket(buf);

                } break;

                case 2: {

                    handleBlockCheck(buf);

                } break;

                case 3: {

                    handleMd5Packet(buf);

                } break;

                case 4: {

                    handleEchoPacket(buf);

                } break;

                case 8: {

                    handleMetricsRequest(buf);

                } break;

                default: {

                    logger.info("Unhandlable packet of type:" + packetType);

                } break;

            }

        } catch (Exception err) {

            if (debugUdp) {
                
                logger.log(Level.WARNING, " Could not handle packet because: " + err.getMessage(), err);
                
            } 

            unlimited.fc.logging.ErrorLogger.log(err);

        }

    }

    /**
     * With a cipher, exactly getLength bytes are copied out before decryption, so the cipher sees
     * only the datagram and not the rest of the pooled array. Without one, the buffer wraps the
     * pooled array directly and is valid only until the packet is released after handlePacket
     * returns.
     */
    private ByteBuffer decodePacket(DatagramPacket packet) {

        ByteBuffer buf;
        if (this.packetCipher != null) {

            int length = packet.getLength();
            byte[] dataCopy = new byte[length];
            System.arraycopy(packet.getData(), 0, dataCopy, 0, length);
            
            byte[] decryptedBytes = packetCipher.decrypt(dataCopy);
            buf = ByteBuffer.wrap(decryptedBytes, 0, decryptedBytes.length);

        } else {

            buf = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());

        }
        return buf;

    }

    /**
     * Reads the sender's stage metrics, with extended and rate-limit fields present only when the
     * session's service version reports them, then answers with a type 7 packet carrying this
     * side's receive, process and write figures in the same versioned layout. The sender's
     * bandwidth override flag is stored only while bandwidthOverrideLocked is false.
     */
    private void handleMetricsRequest(ByteBuffer buf) throws IOException {

        metrics.readSpeed = buf.getInt();
        metrics.readUsage = buf.getFloat();
        metrics.readThreads = buf.getInt();

        metrics.blockSenderSpeed = buf.getInt();
        metrics.blockSenderUsage = buf.getFloat();
        metrics.blockSenderThreads = buf.getInt();

        ServiceVersion servVers = host.getServiceVersion();
        if (servVers.hasExtendedMetrics()) {
            
            metrics.transmitMD5Speed = buf.getInt();
            metrics.transmitMD5Usage = buf.getFloat();
            metrics.transmitZipSpeed = buf.getInt();
            metrics.transmitZipRatio = buf.getFloat();
            metrics.transmitZipUsage = buf.getFloat();
        } 

        if (servVers.hasRateLimit()) {
        
            metrics.transmitRateLimit = buf.getInt();
            
            boolean override = buf.get() != 0;

            if (!bandwidthOverrideLocked) {

                metrics.isServerBandwidthOverride = override;
            
            }
        
        }

        // send own metrics back to transmitter
        int capacity = 37;
        // 37 bytes is the type byte plus nine 4-byte values; the rate-limit layout adds five
        // 4-byte extended values, a 4-byte limit and a flag byte, giving 62.
        if (servVers.hasRateLimit()) {
            capacity = 62;
        } else if (servVers.hasExtendedMetrics()) {
            capacity = 58;
        }

        // get metrics buffer, or create it if its the first time
        if (this.metricsBuffer == null) {

            // The buffer keeps the capacity chosen on the first request for the rest of the
            // transfer.
            this.metricsBuffer = ByteBuffer.wrap(new byte[capacity]);

        }

        // always reuse the buffer
        this.metricsBuffer.clear();

        // write the header
        this.metricsBuffer.put((byte) 7);
        this.metricsBuffer.putInt(metrics.packetReceiveSpeed);
        this.metricsBuffer.putFloat(metrics.packetReceiveUsage);
        this.metricsBuffer.putInt(metrics.packetReceiveThreads);

        this.metricsBuffer.putInt(metrics.packetProcessSpeed);
        this.metricsBuffer.putFloat(metrics.packetProcessUsage);
        this.metricsBuffer.putInt(metrics.packetProcessThreads);

        this.metricsBuffer.putInt(metrics.writeSpeed);
        this.metricsBuffer.putFloat(metrics.writeUsage);
        this.metricsBuffer.putInt(metrics.writeThreads);

        if (servVers.hasExtendedMetrics()) {
            
            this.metricsBuffer.putInt(metrics.receiveZipSpeed);
            this.metricsBuffer.putFloat(metrics.receiveZipRatio);
            this.metricsBuffer.putFloat(metrics.receiveZipUsage);
            this.metricsBuffer.putInt(metrics.receiveMD5Speed);
            this.metricsBuffer.putFloat(metrics.receiveMD5Usage);
        } 
        
        if (servVers.hasRateLimit()) {
            
            this.metricsBuffer.putInt(metrics.receiveRateLimit);
            int byteVal = metrics.isServerBandwidthOverride ? 1 : 0;
            this.metricsBuffer.put((byte) byteVal);
        
        }
        

        try {

            // send back to whoever trasmitted to us
            sendPacket(new DatagramPacket(this.metricsBuffer.array(), capacity, remoteAddress, remotePort));

        } catch (IllegalArgumentException err) {

            logDebug("failed in handleTransmitterMetricsHeader sending to " + remoteAddress + ":" + remotePort + " " + err.getMessage());
            throw err;

        }

    }

    /**
     * Echo packets are bounced back: the first nine bytes of the decoded packet are sent unchanged
     * to the current remote. If the packet is longer than nine bytes and the byte at position 9 is
     * 6, the int after it becomes echoId. Any echo switches ackPerBlock off for the rest of the
     * transfer, so writers then ack each block as soon as it is written.
     */
    private void handleEchoPacket(ByteBuffer buf) throws IOException {

        // if its got an echo packet, then use it
        if (buf.limit() > 9) {

            buf.position(9);

            if (buf.get() == 6) {

                echoId = buf.getInt();

            }

        }

        // transmitter is not NAK based protocol, therefore
        // when sending echo packets back, we must make sure we
        // DO NOT ACK each block.
        ackPerBlock = false;

        // buf must be an ECHO_HEADER.   send it back to sender
        try {

            sendPacket(new DatagramPacket(buf.array(), 9, remoteAddress, remotePort));

        } catch (IllegalArgumentException err) {

            logDebug("failed in handleEchoHeader sending to " + remoteAddress + ":" + remotePort + " " + err.getMessage());
            throw err;

        }

    }

    /**
     * Layout after the type byte: session int, block index int, then 16 digest bytes. The first
     * MD5 packet turns verification on for every block, so from then on a block whose own digest
     * never arrived fails verification and is received again.
     */
    private void handleMd5Packet(ByteBuffer buf) {

        //make sure that MD5 packets have begun arriving
        md5Enabled = true;

        // md5 is turned on, where it wasnt before
        synchronized (md5Lock) {

            if (this.md5Blocks == null) {

                this.md5Blocks = new BitFlags(blockCount);
                this.md5Blocks.reset();
            }
        }

        // get the session it applies to
        int session = buf.getInt();

        // get the block to verify
        int blockIndex = buf.getInt();

        // store the md5 for the block
        byte[] md5 = new byte[16];
        buf.get(md5);

        synchronized (md5Verifier) {

            md5Verifier.store(md5, blockIndex);

        }
        this.md5Blocks.set(blockIndex);

    }

    /**
     * Layout after the type byte: session, echo id, block index, last-block flag byte, total
     * length. Checks from another session are ignored. For a block already marked received the
     * five ACK copies are sent again; for an unmarked block a BlockCheckResponder answers only
     * when the block's stored id differs from the check's echo id and getElapsedTime exceeds 300.
     */
    private void handleBlockCheck(ByteBuffer buf) {

        int session = buf.getInt();
        int echoId = buf.getInt();
        int blockIndex = buf.getInt();
        boolean lastBlock = buf.get() == 1;
        int totalLength = buf.getInt();

        // The lock object is created under the array's monitor so two processors cannot install
        // different locks for the same block.
        synchronized (blockLocks) {

            if (blockLocks[blockIndex] == null) {

                blockLocks[blockIndex] = new Object();

            }

        }

        synchronized (blockLocks[blockIndex]) {

            if (session == getSessionId() && blockBitmap.isSet(blockIndex)) {

                if (debugUdp) {

                    logDebug(getSessionId() + ": Block: " + blockIndex + " is complete, but retransmission came in.  Must not be ACKed");

                }
                this.sendAckPackets(blockIndex);

            } else if (session == getSessionId() && !blockBitmap.isSet(blockIndex)) {

                if (blockIds[blockIndex] != echoId && getElapsedTime() > 300) {

                    new BlockCheckResponder(this, echoId, blockIndex, totalLength).respond();

                }
            }
        }
    }

    /**
     * Header after the type byte: session, block index, compressed flag byte, block total length,
     * packet number; the payload starts at byte 18 (1 + 4 + 4 + 1 + 4 + 4). Under the block's
     * lock, the first packet of an unmarked block borrows a pool buffer and creates its FileBlock;
     * if the pool has none, a status packet is sent and the packet dropped. An accepted packet
     * updates progress and may trigger a status report, and the packet that completes the block
     * queues it for verification.
     */
    private void handleDataPacket(ByteBuffer buf) {

        int sessionChk = buf.getInt();
        int blockChk = buf.getInt();
        boolean compressed = buf.get() == 1;
        int totalLength = buf.getInt();
        int packetNum = buf.getInt();

        // Counted before the session check, so packets from an old session still count as valid.
        validPackets++;

        if (sessionChk == getSessionId()) {

            synchronized (blockLocks) {

                if (blockLocks[blockChk] == null) {

                    blockLocks[blockChk] = new Object();

                }

            }

            synchronized (blockLocks[blockChk]) {

                if (!blockBitmap.isSet(blockChk)) {

                    boolean isMaxCountExceeded = false;

                    synchronized (blocks) {
                        
                        if (blocks[blockChk] == null) {
                            
                            ByteBuffer blockBuffer = bufferPool.allocate(config.blockSize);
                            if (blockBuffer != null) {

                                blocks[blockChk] = new FileBlock(blockBuffer, totalLength, config.packetDataSize, blockChk);
                                blocks[blockChk].setSourceCount(sockets.length + packetProcessors.length);
                                activeBlocks.put(blockChk,
                                               blockChk);

                            } else {
                                if (debugUdp) {
                                    logDebug("No free buffers");
                                }
                                noBufferCount++;
                                isMaxCountExceeded = true;
                            }

                        } else if (!blocks[blockChk].acceptsPackets()) {
                            // A block that reports it no longer accepts packets drops this one
                            // without any counter changing.
                            return;
                        }
                    }

                    // if active blocks are maxed, then wait
                    // for equilibrium
                    if (isMaxCountExceeded) {
                        sendStatusPacket();
                        return;
                    }

                    // buffer is used, write into it
                    if (blocks[blockChk].addPacket(buf.array(),
                                     18, packetNum)) {

                        // Counters move only when addPacket reports that the packet was taken.
                        blockPacketCounts[blockChk]++;
                        goodPackets++;

                        // Uncompressed data is credited at the nominal packet size here;
                        // compressed blocks are instead credited with their full length in
                        // writeToChannel.
                        if (!compressed) {

                            this.blockMeter.add(config.packetDataSize);
                            completedBytes += config.packetDataSize;

                        }
                        // remaining is the payload length here, because reading the header left
                        // the position at 18.
                        bufferedBytes += buf.remaining();

                        if (blocks[blockChk].shouldReportStatus()) {
                            
                            sendStatusPacket();

                        }

                    }

                    // blockFinished stops a block that was already written from being queued
                    // again; the compressed flag recorded on the block comes from the completing
                    // packet.
                    if (blocks[blockChk].isComplete() && !blockFinished[blockChk]) {
                        
                        if (debugUdp) {

                            logDebug("active blocks: " + activeBlocks.size());

                        }

                        if (debugUdp) {

                            try {

                                logDebug(describeState());

                            } catch (Exception err) {

                                unlimited.fc.logging.ErrorLogger.log(err);

                            }

                        }

                        this.blocks[blockChk].setCompressed(compressed);
                        // verifyQueue is an unbounded LinkedBlockingQueue, so a refusal is only
                        // logged.
                        if (!verifyQueue.offer(blocks[blockChk])) {

                            UDPReceiver.logWriteDebug("problem adding block " + blocks[blockChk].getIndex() + " to MD5 queue");

                        }

                    }

                } else {

                    // Packets for a block already marked received are only counted.
                    alreadyCompleteCount++;

                }

                buf = null;

            }

        }
        return;

    }

    public boolean isBandwidthOverride() {
        return this.bandwidthOverride;
    }

    public void setBandwidthOverride(boolean bandwidthOverride) {
        this.bandwidthOverride = bandwidthOverride;
    }

    public boolean getSyncWrite() {
        return this.syncWrite;
    }

    public void setSyncWrite(boolean syncWrite) {
        this.syncWrite = syncWrite;
    }

    /**
     * Does nothing unless initialize succeeded. Stages start downstream first, processors then
     * verifier then writers, so every queue has a consumer before any receiver starts. Each
     * receiver runs receivePackets until isRunning turns false, and this thread waits on a latch
     * counted down as each receiver exits. Thread exhaustion and interruption end the wait
     * quietly; on every exit path the finally block shuts the pipeline down and notifies
     * observers.
     */
    @Override
    public void runTask() {

        try {
            
            Thread.currentThread().setName("UDPReceiver_Thread");
            PacketLength packetLength = new PacketLength();

            if (started) {

                // initialization source sockets
                // have completed
                receiving = true;

                resetTimeout();
                resetCounters();

                // Expected datagram size: payload plus the 18-byte data header, grown to a whole
                // number of cipher blocks when encryption is on.
                packetLength.length = config.packetDataSize + 18;
                applyCipherPadding(packetLength);
                startPacketProcessors(packetLength);
                startVerifier();
                startWriters();

                // One count per socket, so the wait below ends only when every receiver thread has
                // returned.
                CountDownLatch done = new CountDownLatch(sockets.length);
                packetReceivers = new PacketReceiverThread[sockets.length];
                onStart();
                for (int i = 0; i < sockets.length; i++) {
                    packetReceivers[i] = new PacketReceiverThread(sockets[i], done);
                    unlimited.core.util.LogManager.getInstance().start(packetReceivers[i]);

                }

                startStatsThread();

                done.await();

            }

        } catch (unlimited.core.util.threads.ThreadsExhaustedException threadErr) {
        } catch (InterruptedException interrupt) {
        } catch (RuntimeException err) {

            unlimited.fc.logging.ErrorLogger.log(err);

        } finally {

            // Runs on every exit path, including thread exhaustion during startup, so partial
            // pipelines are still shut down.
            onFinish();
            shutdownThreads();
            if (debugUdp) {

                logStats();

            }

            // Observers are notified last, after shutdownThreads has recorded the AtEnd flags.
            notifyListeners();

        }

    }

    private final void logStats() {

        logDebug(describeState());
        logDebug("wasted " + wastedPackets + "");
        logDebug("good " +  goodPackets + "");
        logDebug("loss " + getLossPercent() + "%");
        logDebug("packet queue overflow: " + queueOverflows);
        logDebug("all buffers in use " + noBufferCount);
        logDebug("block already complete " + alreadyCompleteCount);

    }

    /**
     * Tears the pipeline down in dependency order: processors stop and drain the packet queue, the
     * write queue gets time to empty, the verifier and then the writers are joined, the file is
     * truncated and closed, and only then are the sockets closed. Each step has its own catch so a
     * failure does not skip the later cleanup; only the last Throwable is kept and it is rethrown
     * only if it is an Error. The AtEnd flags are copied at the end.
     */
    private void shutdownThreads() {

        Throwable err = null;
        try {

            stopPacketProcessors();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        try {

            waitForWriteQueue();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        try {

            joinVerifier();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        try {

            joinWriters();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        try {

            truncateFile();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        try {

            closeFiles();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        // Cleared before the sockets close, so isReceiving reports false from here on.
        receiving = false;

        try {

            closeSockets();

        } catch (Exception | Error thisErr) {

            err = thisErr;

        }

        // if there was an unexpected error, re-throw it
        if (err != null && err instanceof Error) {

            throw (Error) err;

        }

        endTime = Stopwatch.now();

        // release any resources used by md5 verifer
        md5Verifier = null;

        // Large windows mean many large block buffers were in use, so a collection is requested;
        // 16 blocks of 1,000,000 bytes give 16,000,000, above the 1,000,000 threshold.
        if (config.windowSize * config.blockSize > 1000000) {

            System.gc();

        }

        abortedAtEnd = aborted;
        failedAtEnd = failed;
        pendingCompleteAtEnd = pendingComplete;

    }

    /**
     * filesClosed is set even when a close fails, so a writer that dequeues a block afterwards
     * skips the write. A close failure marks the transfer failed with a summarized message.
     */
    private final void closeFiles() {

        for (int i = 0; i < channels.length; i++) {

            try {

                if (channels[i] != null && channels[i].isOpen()) {

                    channels[i].close();

                }

                if (debugUdp) {

                    logDebug("closed file " + i);

                }

            } catch (IOException err) {

                unlimited.fc.logging.ErrorLogger.log(err);
                failed = true;

                errorMessage = ExceptionMessages.summarize(err);

            } finally {

                filesClosed = true;

            }

        }

    }

    /**
     * Cuts the file at the start of the first block that was never written, dropping that gap and
     * any later blocks. Example: fileOffset 0, 1,000,000-byte blocks and block 3 the first
     * unwritten gives a length of 3,000,000. When every block was written the file is left alone.
     * Errors are logged and not rethrown.
     */
    private final void truncateFile() {

        synchronized (channels) {

            try {

                int blockNum = findFirstMissingBlock();
                if (-1 != blockNum) {

                    // The index is widened to long before multiplying, because with 1,000,000-byte
                    // blocks an int product passes 2,147,483,647 from block 2,148 on.
                    long position = fileOffset + ((long) blockNum) * config.blockSize;
                    if (debugUdp) {

                        logDebug("truncated to " + position);

                    }

                    // shrink the file to the start of the first unwritten block
                    channels[0].truncate(position);

                }

            } catch (Exception | IOError | OutOfMemoryError err) {

                unlimited.fc.logging.ErrorLogger.log(err);

            }

        }
    }

    /**
     * One poison block is offered per writer thread, since each writer stops after taking one;
     * each join then waits at most JOIN_TIMEOUT_MS.
     */
    private final void joinWriters() {

        for (int i = 0; i < config.writerThreads; i++) {

            FileBlock.PoisonBlock poisonBlock = new FileBlock.PoisonBlock();

            writeQueue.offer(poisonBlock);

        }

        for (int i = 0; i < config.writerThreads; i++) {
            if (debugUdp) {

                logDebug("joining writer");

            }

            unlimited.core.util.LogManager.join(blockWriters[i], JOIN_TIMEOUT_MS);


            if (debugUdp) {

                logDebug("done joining writer");

            }

        }

    }

    /**
     * One poison block stops the single verifier thread. md5Pool is shut down even if the join
     * throws; ForkJoinPool.shutdown lets tasks already submitted finish but accepts no new ones.
     */
    private final void joinVerifier() {

        try {

            FileBlock.PoisonBlock poisonBlock = new FileBlock.PoisonBlock();
            verifyQueue.offer(poisonBlock);
            if (debugUdp) {

                logDebug("joining md5 thread");

            }

            unlimited.core.util.LogManager.join(verifierThread, JOIN_TIMEOUT_MS);

            if (debugUdp) {

                logDebug("done joining md5 thread");

            }

        } finally {
        
            md5Pool.shutdown();
        
        }

    }

    /**
     * Polls every 10 ms while the write queue holds anything, for at most JOIN_TIMEOUT_MS in total
     * (6,000 rounds of 10 ms). An interruption is logged and the wait goes on.
     */
    private final void waitForWriteQueue() {

        // make sure all writing is complete
        for (int i = 0; writeQueue.peek() != null && i < JOIN_TIMEOUT_MS; i += 10) {

            try {

                Thread.sleep(10);

            } catch (InterruptedException ex) {

                Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);

            }

        }

    }

    /**
     * Processors are stopped outright; writers are only told to finish, which shortens their poll
     * and lets each exit once the write queue is empty.
     */
    private final void stopPacketProcessors() {

        // request all packet processors to stop.
        for (int i = 0; i < packetProcessors.length; i++) {

            packetProcessors[i].requestStop();

        }

        for (int i = 0; i < config.writerThreads; i++) {

            blockWriters[i].finish();

        }

    }

    /**
     * All writers share the single channel. With syncWrite on, each writer is started with
     * startDedicated, otherwise with start. A writer that cannot be started marks the transfer
     * failed and raises ThreadsExhaustedException, which runTask catches.
     */
    private final void startWriters() throws unlimited.core.util.threads.ThreadsExhaustedException {

        // start the threads to write to files
        blockWriters = new BlockWriter[config.writerThreads];
        for (int i = 0; i < config.writerThreads; i++) {

            blockWriters[i] = new BlockWriter(channels[0], i);
            boolean success = false;
            if (this.syncWrite) {

                success = unlimited.core.util.LogManager.getInstance().startDedicated(blockWriters[i]);

            } else {

                success = unlimited.core.util.LogManager.getInstance().start(blockWriters[i]);

            }

            if (!success) {

                failed = true;
                setErrorMessage("Unable to write block to disk, not enough threads.");

                unlimited.core.util.threads.ThreadsExhaustedException.raise();

            }

        }

    }

    /**
     * Same failure handling as startWriters, for the single verifier thread.
     */
    private final void startVerifier() throws unlimited.core.util.threads.ThreadsExhaustedException {

        verifierThread = new BlockVerifierThread();

        if (!unlimited.core.util.LogManager.getInstance().start(verifierThread)) {

            failed = true;
            setErrorMessage("Unable to write block to disk, not enough threads.");

            unlimited.core.util.threads.ThreadsExhaustedException.raise();

        }

    }

    /**
     * The queue and packet pool must exist before any receiver starts, because receivers take from
     * the pool and offer to the queue. The number of processors comes from
     * config.packetProcessorCount.
     */
    private final void startPacketProcessors(PacketLength packetLength) throws unlimited.core.util.threads.ThreadsExhaustedException {

        this.packetQueue = new LinkedBlockingQueue<UDPReceiver.ReceivedPacket>(QUEUE_CAPACITY);
        this.packetPool = PacketPool.getInstance();

        packetProcessors = new PacketProcessor[getPacketProcessorCount()];

        for (int i = 0; i < packetProcessors.length; i++) {

            packetProcessors[i] = new PacketProcessor();
            if (!unlimited.core.util.LogManager.getInstance().start(packetProcessors[i])) {

                failed = true;
                setErrorMessage("Unable to start packet processor " + i + ", not enough threads.");

                unlimited.core.util.threads.ThreadsExhaustedException.raise();

            }

        }

    }

    /**
     * Rounds the expected length up to whole cipher blocks. Example: 1,400 payload bytes plus the
     * 18-byte header is 1,418; with a 16-byte block the remainder is 10, so 6 bytes are added for
     * 1,424. A length that is already a multiple still gains one full block, because padding is
     * then the whole block size. The result is never below 48.
     */
    private final void applyCipherPadding(PacketLength packetLength) {

        // padding required by the cipher blows the length field out 
        // for the last packet.  this length field has to be resized
        // to satisfy the length of the cipher
        if (packetCipher != null) {

            // determine how many bytes are needed for padding to the next multiple of
            // the block size
            int remainder = packetLength.length % packetCipher.getBlockSize();
            int padding = packetCipher.getBlockSize() - remainder;

            // add the padding bytes on
            packetLength.length = packetLength.length + padding;

            // it should NEVER be less than the minimum, but check just in case
            packetLength.length = Math.max(packetLength.length, 48);

        }

    }

    /**
     * Resets both meters and records the start time that getElapsedTime and the average-rate
     * getters measure from.
     */
    private final void resetCounters() {

        packetMeter.reset();
        blockMeter.reset();

        this.startTime = Stopwatch.now();
        writeNanos = 0;
        writeStatStart = startTime;

    }

    /**
     * The property is read as whole seconds, so 30 becomes 30,000 ms; an unparsable value is
     * logged and the previous timeout kept.
     */
    private final void resetTimeout() {

        if (System.getProperty("unlimited.fc.direct.udp_receive_timeout") != null) {

            String receiveTimeoutStr = System.getProperty("unlimited.fc.direct.udp_receive_timeout");
            try {

                receiveTimeout = Integer.parseInt(receiveTimeoutStr) * 1000;

            } catch (Exception err) {

                logDebug("invalid value for unlimited.fc.direct.udp_receive_timeout: " + ExceptionMessages.describe(err));

            }

        }
    }

    /**
     * Receive loop for one socket, run until isRunning turns false. Each pass borrows a pooled
     * packet, receives into it and offers it to packetQueue; the processor owns the packet only
     * when the offer succeeds, otherwise the finally block returns it to the pool. The transfer
     * fails when consecutive one-second timeouts exceed receiveTimeout, when failed offers add up
     * to waitLimitMs, or on an IOError or OutOfMemoryError.
     */
    private void receivePackets(DatagramSocket sock) {

        int totalTimeoutCounter = 0;
        int packetCount = 0;
        long queueWaitMs = 500;
        long waitLimitMs = DEFAULT_TIMEOUT_MS;
        long queueOfferIdleMs = 0;

        // wait for all packet proceesors to be 
        // reading before allowing packets to arrive.
        // this avoids the situation where a packet processor doesnt get anything
        // to process for more than SO_TIMEOUT, on a CPU constrained system
        try {

            // Returns as soon as the first processor starts, or after two seconds.
            boolean isReady = this.startLatch.await(2, TimeUnit.SECONDS);

            // if they didnt all start up fast enough, let the user know
            // it probably its too many threads, or the CPU isnt fast enough
            // to handle this transfer
            if (!isReady && debugUdp) {

                logDebug("All PacketProcessors did not start up within the alloted time, possibly too many threads or CPU bound");

            }

        } catch (InterruptedException ex) {
        }

        while (this.isRunning()) {

            // A null means the pool had no free packet; the else branch reports status instead of
            // receiving.
            DatagramPacket incoming = this.packetPool.take();

            boolean isFinished = false;
            if (incoming != null) {

                long before = System.nanoTime();
                try {

                    sock.receive(incoming);

                    if (slowReceiveDetection) {

                        checkSlowReceive();

                    }

                    totalTimeoutCounter = 0;
                    // Once any packet arrives the tolerance rises to at least 60,000 ms, so 61
                    // consecutive timeouts are needed to fail, against 6 under the default 5,000
                    // ms before the first packet.
                    receiveTimeout = Math.max(60 * 1000, receiveTimeout);
                    boolean queued = packetQueue.offer(new ReceivedPacket(incoming, sock),
                            queueWaitMs, TimeUnit.MILLISECONDS);

                    if (queued) {

                        // Marks that the processor now owns the packet, so the finally block must
                        // not release it.
                        isFinished = true;
                        receiveBytes += incoming.getLength();
                        queueOfferIdleMs = 0;

                    } else {

                        // Idle time accumulates only across consecutive failed offers: after ten
                        // failures 10 × 500 = 5,000 ms reaches waitLimitMs and the transfer fails,
                        // while any success resets it. Until then each failure sends a status
                        // packet with the current receive rate.
                        queueOfferIdleMs += queueWaitMs;
                        if (queueOfferIdleMs >= waitLimitMs) {

                            failed = true;
                            setErrorMessage("Timeout offering packets to receive queue, must be full.");

                        } else {

                            sendStatusPacket();
                            if (debugUdp) {

                                logDebug("packet queue is not accepting packets");

                            }

                            queueOverflows++;

                        }

                    }

                    long after = System.nanoTime();
                    long delta = after - before;
                    this.receiveNanos += delta;
                    

                } catch (SocketTimeoutException err) {

                    totalTimeoutCounter++;
                    // Example: with the default 5,000 ms and no data yet, the sixth timeout gives
                    // 6,000 > 5,000. No failure is recorded when aborted or when
                    // getPendingCompleteAtEnd is true.
                    if (!aborted && totalTimeoutCounter * 1000 > receiveTimeout && !getPendingCompleteAtEnd()) {

                        failed = true;
                        // With no valid packet at all the message points at a firewall; otherwise
                        // transferError is set as well.
                        if (getValidPackets() == 0) {

                            setErrorMessage("Transfer error, no data received.  Check firewall.");

                        } else {

                            transferError = true;
                            setErrorMessage("Transfer error, data receive timed out.");

                        }
                    }

                } catch (IOException err) {

                    unlimited.fc.logging.ErrorLogger.log(err);
                    // Other I/O errors count toward the same limit as timeouts, so one socket
                    // error does not fail the transfer at once.
                    totalTimeoutCounter++;

                    if (!aborted && totalTimeoutCounter * 1000 > receiveTimeout && !getPendingCompleteAtEnd()) {

                        failed = true;

                        if (getValidPackets() == 0) {

                            setErrorMessage("Transfer error, no data received.  Check firewall.");

                        } else {

                            setErrorMessage("Transfer error: " + ExceptionMessages.describe(err));

                        }
                    }

                } catch (Exception err) {

                    // Any other exception is counted as an invalid-length packet and the loop
                    // carries on.
                    invalidLengthPackets++;
                    unlimited.fc.logging.ErrorLogger.log(err);

                } catch (IOError | OutOfMemoryError err) {

                    failed = true;

                    setErrorMessage(ExceptionMessages.describe(err));
                    unlimited.fc.logging.ErrorLogger.log(err);

                } finally {

                    if (!isFinished) {

                        packetPool.release(incoming);

                    }

                }

            } else {

                // No free pooled packet: the sender gets the current rate and the loop tries again
                // at once.
                sendStatusPacket();

                System.out.println("packet pool had no free packets CPU BOUND");
                queueOverflows++;

            }

        }

    }

    /**
     * Samples at most once per 5,000 Stopwatch units, and only when a packet arrives. A sample
     * with packetReceiveSpeed below 10 increments slowCount and a faster one resets it, so the
     * transfer fails on the sixth consecutive slow sample; six windows of 5,000 make the 30
     * seconds in the message.
     */
    private void checkSlowReceive() {

        if ((Stopwatch.now() - lastSlowCheck) > 5000) {

            if (metrics.packetReceiveSpeed < 10) {

                slowCount++;

            } else {

                slowCount = 0;

            }
            lastSlowCheck = Stopwatch.now();

            if (slowCount > 5) {

                failed = true;
                setErrorMessage("Transfer slowness detected for 30 seconds.  Erroring out.");

            }

        }

    }

    private void updateRemote(ReceivedPacket receivedPacket) {

        // if the packet is from a lower port, then its most likely (but not guaranteed)
        // to be someone with more difficulty connecting, so lets go ahead and use
        // that instead.
        if (this.remotePort == -1 || receivedPacket.packet.getPort() < remotePort) {

            // The sender's address and the socket that received it are taken together, so replies
            // leave from the socket that heard that sender.
            InetSocketAddress remote = (InetSocketAddress) receivedPacket.packet.getSocketAddress();
            if (debugUdp) {

                logDebug("old remote " + remoteAddress + ":" + remotePort);

            }

            remotePort = remote.getPort();
            remoteAddress = remote.getAddress();
            if (debugUdp) {

                logDebug("new remote " + remoteAddress + ":" + remotePort);

            }

            remoteSocket = receivedPacket.socket;

        }

    }

    /**
     * Every reply passes through here and goes out on remoteSocket, re-encoded first when
     * PacketEncoder is enabled; updateRemote must have chosen a socket before any send.
     */
    private void sendPacket(DatagramPacket packet) throws IOException {

        // ship
        if (unlimited.fc.net.PacketEncoder.isEnabled()) {

            packet = unlimited.fc.net.PacketEncoder.encode(packet);

        }

        remoteSocket.send(packet);

    }

    //isRunning will go false when pendingComplete is set
    boolean isRunning() {

        // Receivers and the stats thread both stop once any of these flags is set; failed can be
        // set from any stage.
        return !pendingComplete && !this.aborted && !this.failed;

    }

    /**
     * Publishes thread counts once, then recomputes every stage's usage and speed every 200 ms, or
     * every 500 ms while the receive speed is under 128, until isRunning turns false. The thread
     * is a daemon, so it does not keep the JVM alive.
     */
    private void startStatsThread() {

        // make sure thread counts are initialized
        metrics.packetReceiveThreads = this.sockets.length;
        metrics.packetProcessThreads = this.packetProcessors.length;
        metrics.writeThreads = this.config.writerThreads;

        Thread statsThread = new unlimited.fc.logging.ErrorLogger("UDPReceiverStatsThread_" + this.transferName) {
            @Override
            public void run() {

                while (UDPReceiver.this.isRunning()) {

                    UDPReceiver.this.updateWriteStats();
                    UDPReceiver.this.updateProcessStats();
                    UDPReceiver.this.updateReceiveStats();
                    UDPReceiver.this.updateMd5Stats();
                    UDPReceiver.this.updateZipStats();

                    if (debugUdp) {

                        UDPReceiver.logDebug(UDPReceiver.this.metrics.getTransmitterMetricsAsString());
                        UDPReceiver.logDebug(UDPReceiver.this.metrics.getReceiverMetricsAsString());

                    }

                    // less frequently when it doesnt look like
                    // there is much transfer going on, as to reduce
                    // utilization calcs
                    long interval = 200;
                    if (UDPReceiver.this.metrics.packetReceiveSpeed
                            < 128) {

                        interval = 500;

                    }

                    try {

                        Thread.sleep(interval);

                    } catch (InterruptedException ex) {

                        UDPReceiver.logger.log(Level.SEVERE, null, ex);

                    }

                }

            }
        };

        statsThread.setDaemon(true);
        statsThread.start();

    }

    /**
     * Five bytes: type 5 and the current packet meter rate. Send errors are ignored, including a
     * send before any remote is known.
     */
    private void sendStatusPacket() {

        ByteBuffer buf = ByteBuffer.allocate(5); //1 byte for type, 4 bytes for rate
        int packetType = 5;
        int speed = this.packetMeter.getRate();

        buf.put((byte) packetType);
        buf.putInt(speed);

        try {

            UDPReceiver.this.sendPacket(new DatagramPacket(buf.array(), buf.capacity(), remoteAddress, remotePort));

        } catch (Exception err) {
        }

    }

    /**
     * Sends the type 9 ack only when sendAck is true.
     */
    public void maybeSendAck(int blockIndex, boolean sendAck) {

        if (sendAck) {

            this.sendAck(blockIndex);

        }

    }

    /**
     * Five bytes: type 9 and the block index, sent once with errors ignored.
     */
    private void sendAck(int blockIndex) {

        ByteBuffer buf = ByteBuffer.allocate(5);
        // set the header
        buf.put((byte) 9);
        // set the written block index
        buf.putInt(blockIndex);

        try {

            UDPReceiver.this.sendPacket(new DatagramPacket(buf.array(), buf.capacity(), remoteAddress, remotePort));

        } catch (Exception err) {

        }

    }

    /**
     * Sends packets to the sender to acknowledge that the specified
     * blockIndex has been received
     * @param blockIndex
     */
    void sendAckPackets(int blockIndex) {

        // Nine bytes: type 0, session id, block index. The same datagram is sent five times with
        // errors ignored, so the ack has several chances to cross a lossy link.
        ByteBuffer buf = ByteBuffer.allocate(9);
        // set the header
        buf.put((byte) 0);
        // set session
        buf.putInt(sessionId);
        // set the block of ACK
        buf.putInt(blockIndex);

        // flip the buffer
        buf.flip();

        DatagramPacket ack = new DatagramPacket(buf.array(), buf.capacity(), remoteAddress, remotePort);
        if (debugUdp) {

            logDebug(getSessionId() + ": Sending UDP ACK for block " + blockIndex + " to " + remoteAddress + ":" + remotePort);

        }

        for (int i = 0; i < 5; i++) {

            try {

                sendPacket(ack);

            } catch (Exception err) {
            }

        }

        if (debugUdp) {

            logDebug(getSessionId() + ": Done sending UDP ACK for block " + blockIndex + ".");

        }

        ack = null;
        buf = null;

    }

    private void addMissingCount(int n) {

        // missingPacketCount is only changed under ackLock.
        synchronized (ackLock) {

            missingPacketCount += n;

        }

    }

    /**
     * 
     * Sends requests for the packets specified by missingIndexes back to the Sender
     * @param blockIndex
     * @param missingIndexes
     */
    void sendMissingPackets(int blockIndex, int[] missingIndexes) {

        // An empty list sends nothing and is not counted.
        if (missingIndexes.length == 0) {

            return;

        }

        // keep track of total
        this.addMissingCount(missingIndexes.length);

        // break it up into chunks
        final int CHUNK_SIZE = 250;
        // Splits the list into datagrams of at most 250 indexes, each with a 13-byte header (type
        // 1, session, block, count) and 4 bytes per index. Example: 600 indexes give 2 full chunks
        // plus 1, and the last chunk carries 600 % 250 = 100 entries in a 413-byte packet. For
        // exactly 500 indexes the boundary test is not greater, so both chunks carry 250.
        int chunks = missingIndexes.length / CHUNK_SIZE;
        if (missingIndexes.length % CHUNK_SIZE > 0) {

            chunks++;

        }


        for (int chunk = 0; chunk < chunks; chunk++) {

            int remaining = CHUNK_SIZE;
            if (((chunk * CHUNK_SIZE) + CHUNK_SIZE) > missingIndexes.length) {

                remaining = missingIndexes.length % CHUNK_SIZE;

            }

            ByteBuffer buf = ByteBuffer.allocate(13 + remaining * 4);

            // set the header
            buf.put((byte) 1);
            buf.putInt(sessionId);
            // set the block of ACK
            buf.putInt(blockIndex);
            // set the count
            buf.putInt(remaining);
            // set the missing packets
            for (int i = 0; i < remaining; i++) {

                buf.putInt(missingIndexes[i + (chunk * CHUNK_SIZE)]);

            }

            //flip the buffer
            buf.flip();

            DatagramPacket ack = new DatagramPacket(buf.array(), buf.capacity(), this.remoteAddress, this.remotePort);
            try {

                sendPacket(ack);

            } catch (Exception err) {
            }
            // clear out for gc
            ack = null;
            buf = null;

        }

    }

    public void setQuiet(boolean quiet) {
    }

    /**
     * Returns the first entry of pendingBlocks without removing it, or -1 when the list is empty.
     */
    public int nextPendingBlock() {

        if (pendingBlocks.size() == 0) {

            return -1;

        }

        return pendingBlocks.get(0);

    }

    public long getBlockPacketCount(int block) {
        return blockPacketCounts[block];
    }

    public boolean isNotStopped() {
        return !stopRequested;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public void setLogger(Logger log) {
        logger = log;
    }

    /**
     * A block counts as missing until markBlockReceived sets it, even after it has been written.
     */
    public boolean isBlockMissing(int index) {

        return !blockBitmap.isSet(index);

    }

    public void markBlockReceived(int index) {

        blockBitmap.set(index);

    }

    public int[] getPorts() {
        return this.ports;
    }

    public int getReceiveTimeout() {
        return this.receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public void setSocketTimeout(int timeout) {

        try {

            // Changes only the socket replies are sent from; a SocketException is ignored.
            remoteSocket.setSoTimeout(timeout);

        } catch (SocketException err) {
        }

    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    public int getBlockSize() {
        return this.config.blockSize;
    }

    public void setBlockSize(int blockSize) {
        // Writes into the shared config; block counts, offsets and the writers' captured block
        // size were computed from the value at initialize, so it must not change afterwards.
        this.config.blockSize = blockSize;
    }

    @Override
    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public boolean isAbortedAtEnd() {
        return abortedAtEnd;
    }

    @Override
    public boolean getPendingCompleteAtEnd() {
        return pendingCompleteAtEnd;
    }

    @Override
    public boolean isFailedAtEnd() {
        return failedAtEnd;
    }

    public boolean getFilesClosed() {
        return this.filesClosed;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
    }

    void notifyListeners() {
        setChanged();
        notifyObservers();
    }

    public String describeState() {

        // Builds text only in debug mode and otherwise returns an empty string. The two maps show
        // one character per block, * meaning marked received or written respectively.
        String retval = "";

        if (debugUdp) {

            StringBuilder buf = new StringBuilder();
            buf.append("Total valid length packets: " + this.validPackets + "\n");
            buf.append("Total invalid length packets: " + this.invalidLengthPackets + "\n");
            buf.append("Total corrupt packets: " + this.corruptPackets + "\n");

            buf.append("Total wasted packets: " + wastedPackets + "\n");
            buf.append("Total lost packets: " + lostPackets + "\n");
            buf.append("Total packet loss: " + this.getLossPercent() + "%\n");

            StringBuilder completeStatus = new StringBuilder("complete: ");
            StringBuilder writeStatus = new StringBuilder("written:  ");

            for (int i = 0; i < this.blockWritten.length; i++) {

                completeStatus.append(blockBitmap.isSet(i) ? "*" : ".");
                writeStatus.append(blockWritten[i] ? "*" : ".");

            }
            buf.append(completeStatus).append("\n").append(writeStatus).append("\n");

            // if it hasnt completed, show the incompleted packets
            if (this.isRunning()) {

                StringBuilder partialData = new StringBuilder("");
                for (Integer blockId : this.activeBlocks) {

                    FileBlock block = blocks[blockId];

                    partialData.append("Active block: " + block.getIndex()
                            + " percent: " + block.getPercentComplete() + "% " + "\n");

                }
                buf.append(partialData).append("\n");

            }

            retval = buf.toString();

        }

        return retval;
    }

    private long getBufferedBytes() {

        return bufferedBytes;
    }

    @Override
    public int getWriteSpeed() {

        // Bits per unit of elapsed Stopwatch time, floored at one unit; until the transfer is
        // pending complete at its end, bytes still held in block buffers count as written.
        int speed = 0;
        long elapsedTime = this.getElapsedTime();

        if (elapsedTime <= 0) {
            elapsedTime = 1;
        }

        if (getPendingCompleteAtEnd()) {
            speed = (int) (((bytesWritten) * 8) / elapsedTime);
        } else {
            speed = (int) (((bytesWritten + getBufferedBytes()) * 8) / elapsedTime);
        }
        return speed;
    }

    @Override
    public int getPacketRate() {
        return this.packetMeter.getRate();
    }

    @Override
    public int getBlockRate() {
        return this.blockMeter.getRate();
    }

    void updateWriteStats() {

        // Speed is bits per nanosecond scaled by 1,000,000, that is kilobits per second: 1,250,000
        // bytes over 1,000,000,000 ns gives 10,000. Usage is the share of the window spent in
        // writes. The counters restart so each call covers only the time since the previous one.
        long totalTime = System.nanoTime() - writeStatStart;

        float usage = (float) ((double) this.writeNanos / totalTime);
        metrics.writeUsage = usage;

        int speed = (int) ((writeBytesSinceStat * 8 * 1000000) / totalTime);
        metrics.writeSpeed = speed;

        this.writeNanos  = 0;
        this.writeBytesSinceStat = 0;
        this.writeStatStart = System.nanoTime();

    }

    void updateProcessStats() {

        // Same calculation as updateWriteStats for packet handling; an empty or negative window is
        // skipped so nothing is divided by zero.
        long totalTime = System.nanoTime() - processStatStart;

        if (totalTime <= 0) {

            return;

        }

        float usage = (float) ((double) this.processNanos / totalTime);
        metrics.packetProcessUsage = usage;

        int speed = (int) ((processBytes * 8 * 1000000) / totalTime);
        metrics.packetProcessSpeed = speed;

        this.processNanos  = 0;
        this.processBytes = 0;
        this.processStatStart = System.nanoTime();

    }

    void updateReceiveStats() {

        // Same calculation for socket receive time and bytes, fed by receivePackets.
        long totalTime = System.nanoTime() - receiveStatStart;

        if (totalTime <= 0) {

            return;

        }

        float usage = (float) ((double) this.receiveNanos / totalTime);
        metrics.packetReceiveUsage = usage;

        int speed = (int) ((receiveBytes * 8 * 1000000) / totalTime);
        metrics.packetReceiveSpeed = speed;

        this.receiveNanos  = 0;
        this.receiveBytes = 0;
        this.receiveStatStart = System.nanoTime();

    }

    public void updateZipStats() {

        // Same calculation for decompression, and also refreshes the compression ratio from
        // zipRatio.
        long totalTime = System.nanoTime() - zipStatStart;

        if (totalTime <= 0) {

            return;

        }

        float usage = (float) ((double) this.zipTime / totalTime);
        metrics.receiveZipUsage = usage;

        int speed = (int) ((zipBytes * 1000000 * 8) / totalTime);
        metrics.receiveZipSpeed = speed;
        metrics.receiveZipRatio = this.zipRatio.getRatio();

        this.zipTime  = 0;
        this.zipBytes = 0;
        this.zipCount = 0;
        this.zipStatStart = System.nanoTime();

    }

    public void updateMd5Stats() {

        // Runs under md5Lock, the lock the MD5 tasks hold while adding to these counters, so a
        // window's time and bytes are read and reset together.
        synchronized (md5Lock) {

            long totalTime = System.nanoTime() - md5StatStart;

            if (totalTime <= 0) {

                return;

            }

            float usage = (float) ((double) this.md5Nanos / totalTime);
            metrics.receiveMD5Usage = usage;

            int speed = (int) ((md5Bytes * 8 * 1000000) / totalTime);
            metrics.receiveMD5Speed = speed;

            this.md5Nanos  = 0;
            this.md5Bytes = 0;
            this.md5StatStart = System.nanoTime();

        }

    }

    @Override
    public int getReceiveSpeed() {

        // Average over the whole transfer in bits per unit of elapsed Stopwatch time, with elapsed
        // time floored at 1.
        long elapsedTime = this.getElapsedTime();

        if (elapsedTime < 1) {
            elapsedTime = 1;
        }

        int speed = (int) ((this.getTotalBytesReceived() * 8) / elapsedTime);
        return speed;
    }

    @Override
    public int getPercentComplete() {
        // A zero-byte file reports 100 so nothing is divided by zero; otherwise 2,500 completed of
        // 10,000 bytes gives 25.
        return fileSize == 0 ? 100 : (int) ((getCompletedBytes() * 100) / fileSize);
    }

    @Override
    public long getTotalBytesReceived() {

        return totalBytesReceived;

    }

    @Override
    public long getCompletedBytes() {

        return Math.min(completedBytes, getFileSize());

    }

    public int getSessionId() {
        return sessionId;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getWindowSize() {
        return config.windowSize;
    }

    public void setWindowSize(int windowSize) {
        config.windowSize = windowSize;
    }

    public void setReadAhead(int readAhead) {
        this.readAhead = readAhead;
    }

    private boolean isAllBlocksWritten() {

        // Compared with >= so a count past blockCount still reads as complete.
        return this.writtenCount.get() >= blockCount;

    }

    private int findFirstMissingBlock() {

        // -1 means every block was written.
        int retval = -1;

        for (int i = 0; i < blockWritten.length; i++) {

            if (!blockWritten[i]) {

                retval = i;
                break;

            }

        }
        return retval;

    }

    public boolean isReceiving() {
        return receiving;
    }

    @Override
    public double getLossPercent() {

        // Missing counts packets requested again through sendMissingPackets. Example: 50 missing
        // and 950 valid give 100 × 50 / 1,000 = 5.0; with no packets at all the result is 0.
        long missing = this.missingPacketCount;

        if (missing + validPackets == 0) {

            return 0;

        }

        return (100 * ((double) missing) / (validPackets + missing));

    }

    public int getRetransmitPercent() {

        // Returns 0 while no packets have been reported missing.
        if (this.missingPacketCount == 0) {

            return 0;

        }

        return (int) ((100 * this.retransmittedBytes) / getValidPackets());

    }

    public long getValidPackets() {
        return validPackets;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void closeSockets() {

        for (int i = 0; i < sockets.length; i++) {

            if (sockets[i] != null) {

                // The port is read before closing and returned to the port pool in finally, so it
                // is released even when close throws; without a pool nothing is released.
                int trackPort = sockets[i].getLocalPort();

                try {

                    sockets[i].close();

                } catch (Exception err) {

                    logger.info("Exception closing socket with port " + trackPort);

                } finally {

                    if (portPool != null && trackPort >= 0) {

                        portPool.release(trackPort);

                    }
                }

            }

        }

    }

    public boolean getTransferError() {
        return transferError;
    }

    public void setTransferError(boolean transferError) {
        this.transferError = transferError;
    }

    @Override
    public String getTransferName() {
        return transferName;
    }

    @Override
    public int getAverageBlockRate() {

        this.blockMeter.getRate();
        return this.blockMeter.getAverage();

    }

    @Override
    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setPendingComplete(boolean pendingComplete) {

    }

    @Override
    public long getElapsedTime() {

        // Floored at 1 so callers can divide by it.
        return Math.max(Stopwatch.now() - startTime, 1);

    }

    static void logDebug(String message) {

        // Always logs at FINEST; with debugUdp it also prints a timestamped line and logs at INFO.
        logger.finest(message);

        if (debugUdp) {

            System.out.println(new Date() + " - " + message);
            logger.info("DEBUG: " + message);

        }

    }

    static void logWriteDebug(String message) {

        // Write-path messages follow debugUdp when it is on; otherwise debugWrite alone decides
        // whether they are printed.
        if (debugUdp) {

            logDebug(message);

        } else {

            logger.finest(message);

            if (debugWrite) {

                System.out.println(new Date() + " - " + message);
                logger.info("DEBUG: " + message);

            }

        }

    }

    public int getEchoId() {
        return echoId;
    }

    /**
     * returns number of packet processor threads
     * @return the number of packet processor threads
     */
    public int getPacketProcessorCount() {
        return this.config.packetProcessorCount;
    }

    /**
     * sets the number of packet processor threads
     * @param processors
     */
    public void setPacketProcessorCount(int processors) {
        this.config.packetProcessorCount = processors;
    }

    public int getInitialTimeout() {
        return this.config.initialTimeout;
    }

    public void setInitialTimeout(int timeout) {

        this.config.initialTimeout = timeout;

    }

    @Override
    public UDPTransferMetricsContainer getTransferMetrics() {

        return UDPTransferMetricsContainer.newInstance(metrics);

    }

    @Override
    public long getStartTime() {

        return this.startTime;

    }

    @Override
    public void interruptThreads() {
        
        // Interrupts processors, receivers and writers to break their blocking polls and receives;
        // the verifier thread and MD5 tasks are not interrupted here.
        unlimited.core.util.LogManager.interruptAll(packetProcessors);
        unlimited.core.util.LogManager.interruptAll(packetReceivers);
        unlimited.core.util.LogManager.interruptAll(blockWriters);
        
    }
    
    /**
     * Pairs a datagram with the socket it arrived on, which updateRemote needs to reply through
     * that socket. EMPTY is a shared zero-length sentinel that wakes a polling processor;
     * processors skip it because its length is 0 and never return it to the pool.
     */
    private static class ReceivedPacket {

        static final EmptyPacket EMPTY = new EmptyPacket();
        DatagramPacket packet;
        DatagramSocket socket;

        public ReceivedPacket(DatagramPacket packet, DatagramSocket socket) {

            this.packet = packet;
            this.socket = socket;

        }

        private static class EmptyPacket extends UDPReceiver.ReceivedPacket {

            public EmptyPacket() {

                super(new DatagramPacket(new byte[0], 0), null);

            }

        }

    }

    /**
     * Writer thread: takes verified blocks from writeQueue, writes each at fileOffset plus index ×
     * blockSize on the shared channel, frees its buffer and reports the block done. It runs until
     * it takes a block with index -1, or until finish has been called and the queue is empty.
     */
    private class BlockWriter implements Runnable {

        boolean finishing = false;
        int blockIndex = -1;
        long filePosition;
        boolean compressed = false;
        long pollTimeout = 100;
        volatile boolean finished = false;
        int writerId;
        final SeekableByteChannel channel;
        boolean stopRequested = false;
        /**
         * Captured when the writer is created, so later changes to config.blockSize do not move
         * where this writer places blocks.
         */
        private final int blockSize = UDPReceiver.this.config.blockSize;
        private final int chunkSize = UDPReceiver.this.config.writeChunkSize;

        public BlockWriter(SeekableByteChannel channel, int id) {
            this.channel = channel;
            this.writerId = id;
        }

        /**
         * Lets the loop end once the queue is empty and shortens polling to 10 ms so that happens
         * promptly.
         */
        public void finish() {
            this.finishing = true;
            this.pollTimeout = 10;
        }

        @Override
        public void run() {

            String oldThreadName = Thread.currentThread().getName();
            try {

                Thread.currentThread().setName("UDPReceiver.BlockWriter " + writerId);

                while (!stopRequested && (!finishing || !writeQueue.isEmpty())) {

                    FileBlock block = null;

                    try {
                        UDPReceiver.logWriteDebug("writer" + writerId + " polling for block to write");
                        block = writeQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException ex) {
                        if (debugUdp && finishing) {
                            System.out.println("interupted - shutting down.");
                        }
                    }

                    if (block != null && block.getIndex() != -1) {
                        blockIndex = block.getIndex();
                        // The block's bytes leave the buffered total as soon as it is taken,
                        // before the write.
                        bufferedBytes -= blocks[blockIndex].getPendingBytes();

                        // Example: offset 0, 1,000,000-byte blocks and index 3 give position
                        // 3,000,000; the cast keeps the product in long.
                        filePosition = fileOffset + (long) blockSize * blockIndex;
                        compressed = block.isCompressed();

                        UDPReceiver.logWriteDebug("writer" + writerId + " " + getSessionId() + ": starting to write block " + blockIndex + " at position " + filePosition);

                        //get data from completed block
                        int size = UDPReceiver.this.blockLength(blockIndex);

                        bytesWritten += size;

                        // After closeFiles no write is attempted for this block.
                        if (filesClosed) {

                            UDPReceiver.logWriteDebug("writer" + writerId + " is closed");

                        } else {

                            ByteBuffer writeBuffer = blocks[blockIndex].getBuffer();
                            boolean bufferReused = false;
                            try {

                                //always do a delimited write
                                writeBuffer.position(0);
                                writeBuffer.limit(size);

                                writeToChannel(size, writeBuffer);
                                // markAndFree returns true once the buffer is back in the pool, so
                                // the call in finally does nothing after a successful write and
                                // frees the buffer only if the write threw first.
                                bufferReused = markAndFree(bufferReused, writeBuffer);
                                // Atomic because several writers finish blocks at once. The
                                // completion check below reads this count; a single-block transfer
                                // completes after its one write, and once pendingComplete is true
                                // isRunning turns false and the receivers wind down.
                                writtenCount.incrementAndGet();
                                blockFinished[blockIndex] = true;
                                missingPackets[blockIndex] = null;

                                // now we can tell if all blocks are written
                                UDPReceiver.this.pendingComplete = isAllBlocksWritten() || UDPReceiver.this.blockCount == 1;

                                if (debugUdp) {

                                    logDebug("pending complete: " + UDPReceiver.this.pendingComplete);

                                }

                                notifyBlockDone();

                            } catch (Exception err) {

                                UDPReceiver.logWriteDebug("writer" + writerId + " " + err);
                                unlimited.fc.logging.ErrorLogger.logTo(err, System.out);
                                // A write failure fails the whole transfer; the buffer still goes
                                // back to the pool in finally.
                                failed = true;
                                setErrorMessage(ExceptionMessages.describe(err));

                            } finally {

                                markAndFree(bufferReused, writeBuffer);

                            }

                        }

                        endTime = Stopwatch.now();
                        continue;

                    } else if (block != null && block.getIndex() == -1) {
                        // Index -1 is the poison from joinWriters: this writer stops even if more
                        // blocks are queued.
                        UDPReceiver.logWriteDebug("got null block, stop processing");
                        stopRequested = true;
                        finishing = true;
                        continue;
                    } else if (block == null) {
                        // Poll timed out; the loop re-checks its exit condition.
                        UDPReceiver.logWriteDebug("got null block for some reason");
                        continue;
                    }

                    UDPReceiver.logWriteDebug("WRITE QUEUE IDLE");

                }
                finished = true;
                if (debugUdp) {
                    UDPReceiver.logDebug("block writer " + writerId + " done");
                }
            } catch (Error err) {

                err.printStackTrace();
                throw err;

            } finally {

                Thread.currentThread().setName(oldThreadName);

            }

        }

        /**
         * Removes the block from activeBlocks and, unless the buffer was already freed, returns it
         * to the pool and clears the block's buffer reference.
         */
        private boolean markAndFree(boolean bufferReused, ByteBuffer writeBuffer) {
            activeBlocks.remove(new Integer(blockIndex));

            if (!bufferReused) {

                bufferReused = freeBuffer(writeBuffer);
                blocks[blockIndex].buffer = null;

            }
            return bufferReused;
        }

        private boolean freeBuffer(ByteBuffer buf) {

            // Reports false only when there is no pool, in which case the buffer is not released.
            boolean isFreed = false;
            UDPReceiver.logWriteDebug("writer" + writerId + " free buffer for block " + blockIndex);
            if (bufferPool != null) {

                // return the buffer to the pool for reuse
                bufferPool.release(buf);
                isFreed = true;

            }

            UDPReceiver.logWriteDebug("writer" + writerId + " done freeing buffer for block " + blockIndex);
            return isFreed;

        }

        /**
         * In per-block ack mode the index is queued in pendingBlocks and observers are notified;
         * otherwise five ACK copies are sent at once and the block is marked received, so later
         * packets for it are only counted.
         */
        private void notifyBlockDone() {

            if (ackPerBlock) {
                
                pendingBlocks.add(blockIndex);
                notifyListeners();
                
            } else {
                
                sendAckPackets(blockIndex);
                markBlockReceived(blockIndex);
            
            }

        }

        /**
         * Write the specified number of bytes to the underlying channel
         * @param length The number of bytes to write to the channel
         * @param buf input buffer
         * @throws IOException
         */
        private void writeToChannel(final int length, ByteBuffer buf) throws IOException {

            // Position and write happen together under the channel's lock, since all writers share
            // one channel position. Blocks longer than chunkSize go out in chunkSize pieces: a
            // 1,000,000-byte block with 262,144-byte chunks is written as three full chunks and a
            // final 213,568. The block is then forced to disk unless disabled, and only after that
            // timed and marked written.
            long beforeWriteTimer = System.nanoTime();
            
            //if the length is smaller than a buffer size, then just use one call
            if (length <= chunkSize) {

                UDPReceiver.logWriteDebug("writer" + writerId + " doing channel write (useful smaller than buffer) for block " + blockIndex);
                synchronized (channel) {

                    channel.position(filePosition);

                    try {

                        channel.write(buf);

                    } catch (Error err) {

                        err.printStackTrace();
                        throw err;

                    }
                }

                UDPReceiver.logWriteDebug("writer" + writerId + " done doing channel write (useful smaller than buffer) for block " + blockIndex);

            } else {

                int offset = 0;
                int remaining = length;
                UDPReceiver.logWriteDebug("writer" + writerId + " doing channel write  for block " + blockIndex);

                while (remaining > 0) {

                    int size = 0;
                    if (remaining <= chunkSize) {

                        size = remaining;

                    } else {

                        size = chunkSize;

                    }

                    buf.position(offset);
                    buf.limit(size + offset);

                    try {

                        synchronized (channel) {

                            channel.position(filePosition + offset);
                            channel.write(buf);
                            offset += size;
                            remaining -= size;
                        }

                    } catch (Exception err) {

                        System.err.println("Caught exception: position(" + (filePosition + offset) + "), buf.limit=" + buf.limit());
                        unlimited.fc.logging.ErrorLogger.report(err, 2);
                        throw err;
                    }
                }

                UDPReceiver.logWriteDebug("writer" + writerId + " done doing channel write for block " + blockIndex);

            }

            if (!forceFlushDisabled) {
                if (channel instanceof FileChannel) {

                    UDPReceiver.logWriteDebug("writer" + writerId + " forcing flush for block " + blockIndex);
                    ((FileChannel) channel).force(false);
                    UDPReceiver.logWriteDebug("writer" + writerId + " completed flush for block " + blockIndex);

                }
            }

            long afterWriteTimer = System.nanoTime();

            // accumulate the time spent writing
            writeNanos += afterWriteTimer - beforeWriteTimer;
            writeBytesSinceStat += length;
            blockWritten[blockIndex] = true;
            writtenBlocks++;

            // now track completeness
            if (compressed) {

                // Compressed blocks get their progress credit here, by full block length, instead
                // of per packet.
                completedBytes += length;
                blockMeter.add(length);

            }

            UDPReceiver.logWriteDebug("writer" + writerId + " " + getSessionId() + ": done writing block " + blockIndex + " of " + (UDPReceiver.this.blockWritten.length - 1) + " at position " + filePosition);
            UDPReceiver.logWriteDebug("writer" + writerId + " " + getSessionId() + ": done  " + writtenBlocks + " of " + blockCount);

        }
    }

    /**
     * Single thread that moves completed blocks from verifyQueue into md5Pool; each block becomes
     * one BlockMd5Verifier task, so several blocks can be decompressed and checked at once. It
     * exits on a block with index -1, which joinVerifier sends.
     */
    private class BlockVerifierThread implements Runnable {

        volatile boolean finished = false;
        boolean stopRequested = false;
        boolean draining = false;
        long pollTimeout = 100;

        @Override
        public void run() {

            String oldThreadName = Thread.currentThread().getName();
            try {

                Thread.currentThread().setName("UDPReceiver.BlockVerifier");

                while (!stopRequested && (!draining || !verifyQueue.isEmpty())) {

                    FileBlock block = null;

                    try {
                        UDPReceiver.logWriteDebug("block verifier polling for block to verify");
                        block = verifyQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException ex) {
                        if (debugUdp && draining) {
                            System.out.println("block verifier interrupted - shutting down.");
                        }
                    }

                    if (block != null && block.getIndex() != -1) {

                        md5Pool.execute(new BlockMd5Verifier(block));
                        continue;

                    } else if (block != null && block.getIndex() == -1) {
                        UDPReceiver.logWriteDebug("block verifier got null block, stop processing");
                        stopRequested = true;
                        draining = true;
                        continue;
                    } else if (block == null) {
                        UDPReceiver.logWriteDebug("block verifier got null block for some reason");
                        continue;
                    }

                    UDPReceiver.logWriteDebug("BLOCK VERIFIER QUEUE IDLE");

                }

                finished = true;
                if (debugUdp) {

                    logDebug("block verifier done");

                }

            } finally {

                Thread.currentThread().setName(oldThreadName);

            }

        }

    }

    /**
     * Task for one completed block: decompresses it first when it is flagged compressed, checks
     * its MD5 when MD5 is enabled, and either queues it for writing or resets it to be received
     * again.
     */
    private class BlockMd5Verifier implements Runnable {

        final FileBlock block;
        Stopwatch timer = new Stopwatch();
        final ByteBuffer blockBuffer;

        public BlockMd5Verifier(FileBlock block) {
            this.block = block;
            this.blockBuffer = this.block.getBuffer();
        }

        /**
         * The length comes from blockLength, so the last block is checked at its short length, and
         * the buffer bounds are set to it before hashing. An exception during verification is
         * logged and treated like a failed check.
         */
        private void verify() {

            updateStats();
            boolean isVerified = false;
            int size = UDPReceiver.this.blockLength(block.getIndex());

            blockBuffer.position(0);
            blockBuffer.limit(size);

            try {

                isVerified = verifyMd5(size);

            } catch (Exception err) {

                UDPReceiver.logWriteDebug("Exception during block verification [" + transferName + "]: " + ExceptionMessages.describe(err));
                System.err.println("Exception during block verification [" + transferName + "]");
                unlimited.fc.logging.ErrorLogger.log(err);

            }

            if (isVerified) {

                boolean success = writeQueue.offer(block);

                if (!success) {

                    UDPReceiver.logWriteDebug("problem adding block " + block.getIndex() + " to write queue");

                }

            } else {

                // Resetting lets the same block object collect packets again when they are resent,
                // and the stale missing list is dropped with it.
                block.reset();
                missingPackets[block.getIndex()] = null;

            }

        }

        /**
         * Returns true without hashing when no MD5 packet has arrived in this transfer. Otherwise
         * a block without a stored digest throws, and a mismatch or hashing error returns false.
         * Position and limit are set back to the block bounds afterwards.
         */
        private boolean verifyMd5(int size) throws IOException {

            boolean retval = true;

            if (md5Enabled) {

                timer.start();
                if (!md5Blocks.isSet(block.getIndex())) {

                    String msg = "Could not verify the integrity of block " + block.getIndex() + " because the MD5 packet didnt arrive.";
                    logger.warning(msg);
                    throw new IOException(msg);

                } else {

                    try {

                        if (!md5Verifier.verify(blockBuffer, size, block.getIndex(), logger)) {

                            String msg = "MD5 Integrity check failed for block " + block.getIndex() + ".  Requesting retransmission.";
                            logger.warning(msg);
                            logDebug(msg);

                            retval = false; //ensure its requested again, md5 did not add up

                        }

                    } catch (Exception err) {

                        String msg = "Exception calculating MD5 for block " + block.getIndex() + ".  Requesting retransmission.";
                        logger.warning(msg);
                        logDebug(msg);
                        unlimited.fc.logging.ErrorLogger.report(err, 2);
                        retval = false;

                    }

                }

                // Time and bytes are added under md5Lock, matching updateMd5Stats, which reads and
                // resets them.
                synchronized (md5Lock) {

                    md5Nanos += timer.elapsed();
                    md5Bytes += size;

                }

                blockBuffer.position(0);
                blockBuffer.limit(size);

            }
            return retval;
        }

        /**
         * Decompresses a compressed block with the readAhead setting before it is hashed, and
         * records time, counts and ratio under zipLock. Any Throwable is reported and swallowed,
         * so the block still goes on to verification.
         */
        private void updateStats() {
            try {
                if (block.isCompressed()) {

                    unlimited.core.util.compression.ZipStats stats = block.decompress(readAhead);

                    synchronized (zipLock) {

                        zipTime += stats.nanos;
                        zipCount += stats.count;
                        zipBytes += stats.bytes;
                        Float rate = unlimited.core.util.compression.ZipStats.ratio(stats.bytes,
                                stats.count);

                        zipRatio.add(rate.floatValue());

                    }

                }

            } catch (Throwable e) {

                unlimited.fc.logging.ErrorLogger.report(e, 1);

            }

        }

        @Override
        public void run() {
            verify();
        }
    }

    /**
     * Runs receivePackets for one socket and counts down runTask's latch in finally, so runTask
     * stops waiting once every receiver has exited, however it exited.
     */
    private class PacketReceiverThread implements Runnable {

        DatagramSocket socket = null;
        private final CountDownLatch done;

        public PacketReceiverThread(DatagramSocket socket, CountDownLatch done) {

            this.socket = socket;
            this.done = done;

        }

        @Override
        public void run() {

            try {

                Thread.currentThread().setName("UDPReceiver.PacketReceiver(" + socket.getLocalPort() + ")");
                receivePackets(socket);

            } finally {

                done.countDown();

            }

        }

    }

    /**
     * Consumer of packetQueue: handles each non-empty packet, times it for the process stats and
     * returns the packet to the pool in finally. It counts down startLatch when it starts and,
     * once stopping, keeps running until the queue is empty.
     */
    class PacketProcessor implements Runnable {

        boolean stopping = false;
        long pollTimeout = 1000;
        /**
         * Records how many packets of each type byte this processor handled.
         */
        unlimited.core.util.metrics.Counter.Slot typeCounter = unlimited.core.util.metrics.Counter.create(100);

        public PacketProcessor() {
        }

        /**
         * Offers the EMPTY sentinel to wake a processor blocked in poll, then drains the queue on
         * the calling thread and returns every pooled packet, so queued packets are discarded
         * rather than handled.
         */
        public void requestStop() {

            stopping = true;
            this.pollTimeout = 10;
            packetQueue.offer(ReceivedPacket.EMPTY);
            
            drainQueue();

        }

        private void drainQueue() {

            UDPReceiver.ReceivedPacket packetToFree = null;
            while (!packetQueue.isEmpty()) {

                packetToFree = packetQueue.poll();
                if (packetToFree != null && packetToFree != ReceivedPacket.EMPTY) {

                    packetPool.release(packetToFree.packet);
                    
                }

                packetToFree = null;

            }
        }

        @Override
        public void run() {

            try {

                Thread.currentThread().setName("UDPReceiver.PacketProcessor");
                startLatch.countDown();
                while (!stopping || !packetQueue.isEmpty()) {

                    ReceivedPacket receivedPacket = null;

                    try {

                        receivedPacket = packetQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException ex) {

                        if (debugUdp && stopping) {

                            System.out.println("interupted - shutting down.");

                        }
                    }

                    if (receivedPacket != null && receivedPacket.packet != null) {

                        long before = System.nanoTime();
                        try {
                            
                            // Zero-length packets, including the EMPTY sentinel, are skipped.
                            boolean hasLength = receivedPacket.packet.getLength() != 0;
                            if (hasLength) {
                                
                                handlePacket(receivedPacket, this);
                                
                            }
                                
                            long after = System.nanoTime();
                            long delta = after - before;
                            processNanos += delta;
                            processBytes += receivedPacket.packet.getLength();

                        } catch (Exception ex) {

                            Logger.getLogger(UDPReceiver.class.getName()).fine(ExceptionMessages.describe(ex));

                        } finally {

                            // Every packet except EMPTY goes back to the pool, even when handling
                            // threw.
                            if (receivedPacket != ReceivedPacket.EMPTY) {

                                packetPool.release(receivedPacket.packet);
                                
                            }
                            
                            receivedPacket = null;
                            
                        }
                    } else if (debugUdp) {
                        logDebug("got null packet");
                    }

                }

                if (debugUdp) {

                    logDebug("packet processor done");

                }

            } catch (OutOfMemoryError err) {
                
                // An OutOfMemoryError fails the transfer and requests a collection before being
                // rethrown; any other Error fails the transfer and is rethrown.
                Logger.getLogger(UDPReceiver.class.getName())
                        .severe(ExceptionMessages.describe(err));
                
                failed = true;
                System.gc();
                throw err;
                
            } catch (Error err) {

                Logger.getLogger(UDPReceiver.class.getName())
                        .severe(ExceptionMessages.describe(err));
                
                failed = true;
                throw err;
                
            }

        }

    }

}
