/*
 * Sends a byte range of a file to a remote host as UDP datagrams, cut into fixed-size blocks.
 * initialize opens the sockets, one file channel per reader and a fixed pool of TransmitBlock
 * slots. execute then starts BlockReader threads that fill free slots from disk, while the main
 * loop hands each loaded slot to a short-lived BlockSender. Each BlockSender hashes, optionally
 * compresses and sends the block's packets, then resends the packets the receiver reports missing
 * until the block is acknowledged. AckListener threads turn receiver replies into block acks,
 * missing-packet lists, round-trip times, loss events and stats, while RttProber, StatsSender and
 * RateControlThread run alongside. Slot states are guarded by blockLock and block progress by
 * blockInfos, and the complete, cancelled and error flags end every loop.
 */
package unlimited.fc.transmit;

import java.io.IOError;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.session.Session;
import unlimited.core.session.ServiceVersion;
import unlimited.core.session.TokenRateController;
import unlimited.core.session.PacedRateController;
import unlimited.core.session.PortSocket;
import unlimited.core.session.RateController;
import unlimited.core.session.Transfer;
import unlimited.core.util.Abort;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.Ints;
import unlimited.core.util.LogManager;
import unlimited.core.util.Platform;
import unlimited.core.util.Flags;
import unlimited.core.util.HashTracker;
import unlimited.core.util.Stopwatch;
import unlimited.core.util.metrics.Counter;
import unlimited.core.util.zip.Result;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.crypto.PacketCipher;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.transmit.stats.RateMeter;
import unlimited.fc.transmit.stats.ZipRatioTracker;

/**
 * Sends a file to a remote host by block over UDP.
 */
public class UDPTransmitter extends Transfer.Base implements Observer, TransferStatus {

  final static int STATE_INIT = 0;
  final static int STATE_RUNNING = 1;
  final static int STATE_DONE = 2;
  final static int STATE_ERROR = 3;
  final static int STATE_UNKNOWN = -1;

  /**
   * Read once when the class loads; when true, logDebug writes at FINEST and also prints to
   * standard output, and extra block-state dumps are produced.
   */
  static boolean debugUdp = Flags.getBoolean("unlimited.fc.direct_debug_udp", false);
  /**
   * Only decides whether logRate also prints to standard output; logRate always logs at FINEST.
   */
  static boolean debugRate = Flags.getBoolean("unlimited.fc.direct_debug_rate", false);

  /**
   * Starts as settings.maxRate; initialize and setMaxRate split it evenly across the sockets, and
   * durationMillis treats zero as 10,000,000.
   */
  private int maxRate = 0;
  /**
   * Zero means no cap; getEffectiveCap combines this with recvCap and pushes the result to the
   * rate controller.
   */
  private int sendCap = 0;
  private int recvCap = 0;
  /**
   * Passed on to the rate controller only; BlockSender and RateControlThread size their datagrams
   * as 18 + settings.packetDataSize instead.
   */
  private int packetSize = 56;
  private String remoteHost;
  /**
   * One address per remote port, built in initialize and rebuilt by setRemotePorts after port
   * discovery; BlockSender picks one by destNumber, and pings, stats, done and hash headers always
   * go to entry 0.
   */
  private volatile SocketAddress[] remoteAddresses = null;
  private Path filePath;
  /**
   * One independent channel per reader thread, at most min(readerCount, blockCount) of them, so
   * readers never share a file position.
   */
  private SeekableByteChannel[] fileChannels;
  int readerLimit = 1;
  private int[] remotePorts;
  /**
   * Grows by one block's worth each time a block finishes, through updateCompletedBytes under
   * completedLock; it never exceeds fileLength.
   */
  private volatile long completedBytes = 0;
  private Object completedLock = new Object();

  private long fileLength = 0;

  /**
   * One socket per local port; blocks are spread over them round-robin by block number, and socket
   * 0 also carries pings and stats.
   */
  PortSocket[] sockets = null;

  /**
   * Set true only when initialize succeeds; runTransfer skips all work when false, and
   * computeInFlightBytes then reports zero.
   */
  boolean running = false;

  /**
   * Set at the end of runTransfer under blockLock, or through setComplete; every reader, sender,
   * listener and stats loop stops once it is true.
   */
  private volatile boolean complete;

  private int[] localPorts;

  private volatile boolean hasError;
  private String errorMessage = "unknown";
  private volatile boolean aborted;
  private volatile boolean cancelled = false;
  Object packetsSentLock = new Object();
  private volatile long packetsSent = 0;
  Object counterLock = new Object();
  volatile int activeSenders = 0;

  /**
   * Indexed by block number, one entry per file block; tracks the receiver-facing state and send
   * progress of each block and doubles as a monitor.
   */
  private UDPTransmitter.BlockInfo[] blockInfos;

  /**
   * Fixed pool of block buffers sized blockSenderCount; an index here is a slot, not a block
   * number, and the slot records which block it holds.
   */
  private TransmitBlock[] blockSenders = null;

  /**
   * Guards slot state and slot block numbers; transitionBlock, the readers and the senders all
   * change slots only while holding it.
   */
  private final Object blockLock = new Object();

  /**
   * Zero until the send loop starts; getTotalRunTime and the ack timeout measure from it.
   */
  long startTime = 0;
  /**
   * Added to every block's file position in readBlock, so block 0 starts at this byte of the file.
   */
  long fileOffset = 0;

  /**
   * Number of blocks in fileLength, counting a short last block; set in initialize.
   */
  int blockCount;

  /**
   * Byte length of the final block, equal to blockSize when fileLength divides evenly.
   */
  int lastBlockSize;

  /**
   * Null sends plaintext; otherwise every outgoing datagram is encrypted before sending.
   */
  PacketCipher cipher = null;
  RateControlThread rateControlThread = null;

  /**
   * Milliseconds, written by handleRtt through setRoundTripTime, which rejects negative values;
   * throttleWait and the pings read it.
   */
  private int roundTripTime;

  /**
   * Refreshed on every block ack; isAckTimeout fails the transfer when it falls too far behind.
   */
  private long lastAckTime = 0;

  private boolean ackTimedOut;
  private String transferName;
  private int transferId;

  /**
   * Counts packets sent, including retransmits; reset when the send loop starts.
   */
  final RateMeter packetMeter = new RateMeter();
  final RateMeter byteMeter = new RateMeter();

  AckListener[] ackListeners = null;
  BlockReader[] blockReaders = null;

  /**
   * Readers wait on it for up to 20 ms when no slot is free, and a reader notifies it after
   * loading a block.
   */
  private final Object blockReadLock = new Object();
  RttProber rttProber = null;

  UDPTransmitter.StatsSender statsSender = null;

  /**
   * Next file block to be claimed by a reader, and whether any remain; both are changed only while
   * holding blockLock and blockInfos.
   */
  int nextBlock = 0;
  boolean moreBlocks = true;
  private Object statsLock = new Object();
  /**
   * Total of all missing-packet report lengths, guarded by statsLock and used by getAckPercent.
   */
  long missingPacketCount = 0;
  private boolean discoverPort = false;
  /**
   * Created in initialize with one entry per block and cleared when the run ends; holds the
   * per-block hashes sent in hash headers.
   */
  HashTracker hashTracker = null;
  String localAddress = "";
  /**
   * With the default 25, sendNextBlock waits 75 percent of a block's estimated send time before
   * starting the next block.
   */
  private int waitPercent = 25;
  /**
   * When false, no AckListener or RttProber threads are started, so no receiver replies are read.
   */
  private boolean ackEnabled = false;
  final Object ackWaitLock = new Object();
  Stopwatch stopwatch = new Stopwatch();
  long spareTime = 0;

  long startMillis = Stopwatch.currentMillis();
  /**
   * When true, blocks are compressed (if compressionLevel > 0), getBytesTransferred counts only
   * finished blocks, and sendNextBlock uses only short waits.
   */
  boolean rateLimited = false;
  int compressionWindow = 0;
  int compressionLevel = 4;
  int compressionStrategy = 0;
  TransferConfig settings = null;
  boolean md5Enabled = false;
  /**
   * Worker threads add to these read, hash, compression and sender counters; the update*Stats
   * methods turn them into rates once a second and reset them.
   */
  volatile long readNanos = 0; // the time spent actually reading bytes from
  // disk
  volatile long readBytes = 0; // the number of bytes read from disk
  volatile long readWindowStart = 0; // the time to start counting for stats

  volatile long md5Nanos = 0; // the time spent to create MD5 for a block
  volatile long md5Bytes = 0; // the numbers of bytes used to create an MD5
  volatile long md5WindowStart = 0; // the time to start counting for MD5 stats

  volatile long zipNanos = 0; // the time spent compressing blocks
  volatile long zipOutputBytes = 0; // the number of compressed bytes produced
  volatile long zipInputBytes = 0; // the number of bytes given to compression
  volatile long zipWindowStart = 0; // the time to start counting for compression stats

  volatile long blockSenderNanos = 0; // the time spent sending blocks
  volatile long sendBytes = 0; // the number of bytes sent by the block senders
  volatile long blockSenderWindowStart = 0; // the time to start counting for
  // block sender stats
  volatile long statsSink = 0;
  /**
   * Last non-negative receive speed reported by the receiver's stats packet.
   */
  int lastRecvSpeed = 0;
  /**
   * The service version from the session decides whether stats are sent, which stats fields exist,
   * whether rate limits are exchanged and whether every block uses the full block length.
   */
  Session session = null;
  long elapsedTime = 1;

  /**
   * Created only inside the RateControlThread constructor, so it stays null unless rate control is
   * enabled; every use checks for null.
   */
  RateController rateControl;
  /**
   * Set in runTransfer's finally block; waitForFinish polls it.
   */
  boolean finished = false;
  private UDPTransmitter.BlockSender currentSender = null;
  /**
   * Each BlockSender adds itself in its constructor and removes itself when its run ends, so
   * releaseThreads can stop the ones still running.
   */
  private final Queue<UDPTransmitter.BlockSender>
      activeBlockSenders =
      new ConcurrentLinkedQueue<UDPTransmitter.BlockSender>();
  /**
   * Collects the compression ratio of each compressed block for the transmit stats.
   */
  private final ZipRatioTracker compressionMeter = new ZipRatioTracker();
  /**
   * Kept so releaseThreads can stop the once-a-second stats loop.
   */
  private Runnable statsRunnable;

  // bar of 101 '*' characters used in the block state dump
  static String progressBar;

  static {
    progressBar = "";
    StringBuffer buffer = new StringBuffer();
    // Runs 101 times so that substring(0, progress + 1) works for every percent from 0 to 100; 0
    // percent shows one star and 100 shows all 101.
    for (int i = 0; i <= 100; i++) {
      buffer.append('*');
    }
    progressBar = buffer.toString();
  }

  /**
   * Receiver-facing life of a block: NEW until a reader claims it, PROCESSING while loaded or
   * sending, COMPLETE once the receiver acknowledges it.
   */
  public enum BlockState {
    NEW, PROCESSING, COMPLETE
  }

  /**
   * @return the packet size
   */
  public int getPacketSize() {
    return packetSize;
  }

  /**
   * @param packetSize the packetSize to set
   */
  public void setPacketSize(int packetSize) {
    // Also forwarded to a running rate controller; without one, RateControlThread reads it when it
    // creates the controller.
    this.packetSize = packetSize;
    if (null != rateControl) {
      rateControl.setPacketSize(packetSize);
    }
  }

  /**
   * An empty local address makes initialize use the PortSocket constructors that take no address.
   */
  public UDPTransmitter(String remoteHost,
                        Path filePath,
                        long length,
                        long fileOffset,
                        int[] localPorts,
                        int[] remotePorts,
                        TransferConfig settings,
                        Session session) {
    this(remoteHost, filePath, length, fileOffset, "", localPorts,
         remotePorts, settings, session);
  }

  public UDPTransmitter(String remoteHost,
                        Path filePath,
                        long length,
                        long fileOffset,
                        String localAddress,
                        int[] localPorts,
                        int[] remotePorts,
                        TransferConfig settings,
                        Session session) {
    this.session = session;
    this.remoteHost = remoteHost;
    this.fileLength = length;
    this.fileOffset = fileOffset;
    this.localPorts = localPorts;
    this.remotePorts = remotePorts;
    // Sorts the caller's array in place, so it can be compared with the sorted list of ports found
    // by discoverRemotePort.
    Arrays.sort(this.remotePorts);
    this.localAddress = localAddress;

    this.settings = settings;
    this.maxRate = settings.maxRate;

    this.filePath = filePath;
  }

  /**
   * Opens the sockets, works out the block layout, opens the file channels and allocates the slot
   * pool, block infos and hash tracker. A socket failure closes the sockets already opened,
   * records the error and returns false. A later IOException closes channels and sockets and is
   * rethrown. On success it returns true and sets running.
   */
  public boolean initialize(String name) throws IOException {
    logDebug(this.transferName + ": start initialize");
    try {
      sockets = new PortSocket[localPorts.length];

      remoteAddresses = new InetSocketAddress[remotePorts.length];
      for (int i = 0; i < remoteAddresses.length; i++) {
        remoteAddresses[i] = new InetSocketAddress(this.remoteHost, remotePorts[i]);
      }

      for (int i = 0; i < localPorts.length; i++) {

        // A local port of -1 asks for any free port; the port actually bound is written back into
        // localPorts below, so getLocalPorts reports real ports.
        if (!this.localAddress.equals("") && localPorts[i] != -1) {

          // Each socket gets an equal share of maxRate; for example 1,000 over 4 ports gives 250
          // each, and integer division drops any remainder.
          sockets[i] =
              new PortSocket(this.localAddress, localPorts[i], this.maxRate / localPorts.length);
        } else if (localPorts[i] != -1) {
          sockets[i] = new PortSocket(localPorts[i], this.maxRate / localPorts.length);
        } else {
          sockets[i] = new PortSocket(this.maxRate / localPorts.length);
        }
        // A 5-second receive timeout lets blocked receives in port discovery and the ack listeners
        // return, so those loops can recheck their stop flags.
        sockets[i].setSoTimeout(5000);
        int sendBufSize = Platform.getSendBufferSize();
        sockets[i].setSendBufferSize(sendBufSize);
        localPorts[i] = sockets[i].getLocalPort();

      }

    } catch (IOException ex) {
      // Closes only the sockets created before the failure; entries not yet created are still
      // null.
      for (int i = 0; i < sockets.length; i++) {
        if (sockets[i] != null) {
          sockets[i].close();
        }
      }
      setError(true);
      errorMessage = ExceptionMessages.describe(ex);
      ErrorLogger.log(ex);
      return false;
    }

    // determine number of blocks
    blockCount = (int) (this.fileLength / settings.blockSize);
    lastBlockSize = (int) (this.fileLength % settings.blockSize);

    if (lastBlockSize != 0) {
      blockCount++;
    } else {
      lastBlockSize = settings.blockSize;
    }

    try {
      // No more channels than blocks, since each channel is owned by one reader thread and extra
      // readers would have nothing to load.
      this.fileChannels =
          new SeekableByteChannel[Math.min(settings.readerCount, blockCount)];

      for (int i = 0; i < fileChannels.length; i++) {
        fileChannels[i] = Files.newByteChannel(this.filePath, StandardOpenOption.READ);
      }

      logDebug(this.transferName + ": creating block senders");

      // create block senders
      TransmitBlock[] blockSenders = new TransmitBlock[settings.blockSenderCount];
      for (int i = 0; i < blockSenders.length; i++) {
        blockSenders[i] = new TransmitBlock(settings.blockSize, this.settings.packetDataSize);
      }

      this.blockSenders = blockSenders;
      logDebug(this.transferName + ": creating work queue");

      blockInfos = new UDPTransmitter.BlockInfo[blockCount];
      for (int i = 0; i < blockInfos.length; i++) {
        blockInfos[i] = new UDPTransmitter.BlockInfo();
      }

      hashTracker = new HashTracker(blockCount);
      running = true;
      logDebug(this.transferName + ": done initialize");
    } catch (IOException e) {

      // Closes every channel and socket opened so far, then rethrows so the caller sees the
      // original IOException.
      for (int i = 0; i < fileChannels.length; i++) {
        try {
          if (this.fileChannels != null) {
            fileChannels[i].close();
          }
        } catch (Exception e2) {
        }
      }
      for (int i = 0; i < sockets.length; i++) {
        if (sockets[i] != null) {
          sockets[i].close();
        }
      }
      throw e;
    }
    return running;
  }

  public int[] getLocalPorts() {
    return localPorts;
  }

  public void setLocalPorts(int[] localPorts) {
    this.localPorts = localPorts;

  }

  public void setEncryptionKey(byte[] key) throws NoSuchAlgorithmException {
    this.cipher = new PacketCipher(key, 0);

  }

  /**
   * Among slots in state from, picks the one holding the lowest block number, moves it to state to
   * and returns its slot index, or -1 if none matches. Example: LOADED slots 0, 1 and 2 holding
   * blocks 7, 5 and 9 make slot 1 move first. The strict comparison lets the lowest slot index win
   * a tie. The scan and the state change happen under blockLock, so two threads can never claim
   * the same slot.
   */
  public int transitionBlock(TransmitBlock.State from, TransmitBlock.State to) {
    int blockNumber = -1;

    synchronized (blockLock) {
      int processedTo = Integer.MAX_VALUE;
      int blockIndex = -1;
      for (int i = 0; i < blockSenders.length; i++) {
        if (blockSenders[i].getState() == from && blockSenders[i].getBlockNumber() < processedTo) {
          processedTo = blockSenders[i].getBlockNumber();
          blockIndex = i;
        }
      }

      if (blockIndex != -1) {
        blockSenders[blockIndex].setState(to);
        blockNumber = blockIndex;
      }
    }

    return blockNumber;
  }

  /**
   * Reports arriving after the transfer ends, or for an acknowledged or unknown block, are
   * dropped. findBlockIndex returns -1 when no slot holds the block, and the resulting array index
   * exception is caught, so a late report for an unloaded block has no effect.
   */
  public void reportMissingPackets(int blockNumber, int[] missingPackets) {
    if (isComplete() || isCancelled() || hasError() || isBlockComplete(blockNumber)) {
      return;
    }
    try {
      blockSenders[findBlockIndex(blockNumber)].addMissingPackets(missingPackets);
      addMissingCount(missingPackets.length);

    } catch (ArrayIndexOutOfBoundsException exx) {
      // ignore it
    }
  }

  private void addMissingCount(int missingPackets) {
    synchronized (statsLock) {
      missingPacketCount += missingPackets;
    }

  }

  /**
   * @param index
   * @return the md5 hash of the given block
   */
  public String getBlockHash(int index) {
    return hashTracker.getHash(index);
  }

  /**
   * Aborts before any work if already cancelled, opens the read-stats window, publishes thread
   * counts and starts the once-a-second stats loop, then runs the transfer. runTransfer always
   * ends by raising Abort.Signal, which is caught here. The thread's old name is restored in every
   * case.
   */
  @Override
  public void execute() {
    String oldName = Thread.currentThread().getName();
    Thread.currentThread().setName("UDPTransmitter_Thread");

    try {
      closeReadersIfCancelled();
      readNanos = 0;
      readWindowStart = stopwatch.nanoTime(); // start time for calculating read bytes
      // per second
      publishThreadCounts();
      LogManager.getInstance().submit(createStatsRunnable());
      runTransfer();
    } catch (Abort.Signal signal) {
    } finally {
      Thread.currentThread().setName(oldName);
    }
  }

  /**
   * Starts readers, optional rate control, port discovery, ack listeners, the pinger and the stats
   * sender in that order, then loops on sendNextBlock until completion, cancellation or error. It
   * then stops the helpers, releases every slot, closes the sockets, notifies observers and sets
   * finished. Any exception becomes the transfer error, and Abort.Signal is raised at the end even
   * on success.
   */
  protected void runTransfer() throws Abort.Signal {
    try {
      if (running) {
        if (debugUdp) {
          logDebug(this.transferName
                       + ": " + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
          logDebug(this.transferName
                       + ": " + this.settings.toString());
          logDebug(this.transferName
                       + ": " + "Number of file blocks: " + blockCount);
          logDebug(this.transferName
                       + ": " + "Number of readers: " + fileChannels.length);
          logDebug(this.transferName
                       + ": " + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        }

        // Readers start before port discovery, so blocks are already loading while discovery waits
        // for packets.
        blockReaders = new BlockReader[fileChannels.length];

        for (int i = 0; i < fileChannels.length; i++) {
          blockReaders[i] = new BlockReader(fileChannels[i], i);
          LogManager.getInstance().start(blockReaders[i]);
        }

        if (this.settings.rateControlEnabled) {
          // Constructing RateControlThread also creates rateControl, so the controller exists only
          // from this point on.
          rateControlThread =
              new RateControlThread(getRoundTripTime(),
                                    this.settings.rateTarget,
                                    this.settings.rateControlFlag);
          LogManager.getInstance().start(rateControlThread);
        }

        // port discovery blocks on receive, so it runs after the readers are started
        logDebug(this.transferName
                     + ": " + "discovering remote port ");
        discoverRemotePort();
        logDebug(this.transferName
                     + ": " + "done discovering remote port ");

        if (ackEnabled) {
          // One listener per socket, because the receiver may answer on any of the local ports.
          ackListeners = new AckListener[sockets.length];
          for (int i = 0; i < sockets.length; i++) {
            ackListeners[i] = new AckListener(sockets[i], i);
            LogManager.getInstance().start(ackListeners[i]);
          }
          // Pings go out on socket 0 every 200 ms while acks are enabled.
          rttProber = new RttProber(sockets[0], 200);
          LogManager.getInstance().start(rttProber);
        }
        if (this.session.getServiceVersion().supportsStats()) {
          statsSender = new UDPTransmitter.StatsSender(sockets[0], 200);
          LogManager.getInstance().start(statsSender);
        }
        onTransferStart();

        startTime = Stopwatch.currentMillis();
        lastAckTime = startTime;
        packetMeter.reset();
        byteMeter.reset();

        // Each pass either starts a sender for one loaded slot or waits about 10 ms; the loop also
        // ends when sendNextBlock flags an ack timeout.
        while (!isComplete() && !isCancelled() && !hasError()) {
          // send next block
          sendNextBlock();
        }
        this.onTransferEnd();

        logDebug(this.transferName
                     + ": " + "out of while loop");

        // The helper threads only see their stopped flag at their next loop check, so they may run
        // briefly after this.
        if (this.settings.rateControlEnabled && rateControlThread != null) {
          rateControlThread.stop();
        }
        if (ackEnabled) {
          for (AckListener f : ackListeners) {
            if (f != null) {
              f.stop();
            }
          }
        }
        if (rttProber != null) {
          rttProber.stop();
        }
        if (statsSender != null) {
          statsSender.stop();
        }

        // close readers when no sender is active or the transfer was cancelled
        if (0 == activeSenders || isCancelled()) {

          synchronized (this.fileChannels) {
            // close file
            for (int i = 0; i < fileChannels.length; i++) {
              try {
                fileChannels[i].close();
              } catch (IOException e) {
              }
            }
          }
        }

        // release block memory

        synchronized (blockLock) {
          // Setting complete ends all reader, sender, listener and stats loops; aborted records
          // whether the end came from a cancel.
          complete = true;
          aborted = isCancelled();

          // cancel block senders
          for (int i = 0; i < blockSenders.length; i++) {
            if (blockSenders[i].getState() == TransmitBlock.State.COMPLETE) {
              // all is well
            } else if (blockSenders[i].getState()
                           == TransmitBlock.State.ENDOFFILE) {
              // no block was loaded
            } else if (blockSenders[i].getState()
                           == TransmitBlock.State.NEW) {
              // no block was loaded
            } else {
              if (debugUdp) {
                logDebug(this.transferName
                             + ": "
                             + "BlockSend["
                             + i
                             + "] was in a state of "
                             + blockSenders[i].getState()
                             + " when it was asked to be released.");
              }
            }
            blockSenders[i].release();
          }
          // attempt to let memory get collected
          blockSenders = new TransmitBlock[0];
        }

        // Example: 8 slots of 1,048,576 bytes is 8,388,608 bytes, above the 1,000,000 threshold,
        // so a collection is suggested.
        if (settings.blockSenderCount * settings.blockSize > 1000000) {
          // something big was allocated, and we should suggest cleanup
          System.gc();
        }

        for (int i = 0; i < sockets.length; i++) {
          sockets[i].close();
        }

        // If no block was counted yet, one step of updateCompletedBytes is applied; for a file
        // exactly one block long this sets completedBytes to fileLength.
        if (0 == completedBytes) {
          updateCompletedBytes();
        }
        // Observers receive Boolean.TRUE, the forced form of the state-change notice.
        this.notifyFinished();

        this.hashTracker = null;

        logDebug(this.transferName
                     + ": " + "done running");
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
      setError(true);
      errorMessage = e.toString();

    } finally {
      // Runs after both success and failure: channels and sockets are closed again and finished is
      // set, so waitForFinish can return.
      onTransferEnd();

      for (int i = 0; i < fileChannels.length; i++) {
        try {
          fileChannels[i].close();
        } catch (IOException e) {
        }
      }
      for (int i = 0; i < sockets.length; i++) {
        sockets[i].close();
      }
      finished = true;
    }
    // Raised on every path out of the method, so execute's catch is how a normal run ends.
    Abort.Signal.raise();
  }

  /**
   * These counts are sent to the receiver by StatsSender as the read and block-sender thread
   * fields.
   */
  private final void publishThreadCounts() {
    metrics.readThreads = this.fileChannels.length;
    metrics.blockSenderThreads = this.settings.blockSenderCount;
  }

  /**
   * Closes the channels and raises Abort.Signal if the transfer was cancelled before it started,
   * so nothing else runs.
   */
  protected final void closeReadersIfCancelled() throws Abort.Signal {
    if (isCancelled()) {
      for (int i = 0; i < fileChannels.length; i++) {
        try {
          fileChannels[i].close();
        } catch (IOException e) {
        }
      }
      Abort.Signal.raise();
    }
  }

  /**
   * Builds the loop that recomputes read, sender, hash and compression rates once a second until
   * the transfer completes, is cancelled or fails. The runnable is stored so releaseThreads can
   * stop it. An interrupted sleep is logged and the loop continues.
   */
  private final Runnable createStatsRunnable() {
    this.statsRunnable = new Runnable() {
      @Override
      public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("UDPTransmitterStatsThread_" + transferName);
        while (!UDPTransmitter.this.isComplete()
            && !UDPTransmitter.this.isCancelled()
            && !UDPTransmitter.this.hasError()) {
          UDPTransmitter.this.updateReadStats();
          UDPTransmitter.this.updateBlockSenderStats();
          UDPTransmitter.this.updateMd5Stats();
          UDPTransmitter.this.updateZipStats();
          if (debugUdp) {
            logDebug(UDPTransmitter.this.transferName + ": " + UDPTransmitter.this.metrics.getTransmitterMetricsAsString());
            logDebug(UDPTransmitter.this.transferName + ": " + UDPTransmitter.this.metrics.getReceiverMetricsAsString());
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            Logger.getLogger(UDPTransmitter.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
        Thread.currentThread().setName(oldName);
      }
    };
    return statsRunnable;
  }

  /**
   * Claims the lowest-numbered LOADED slot by moving it to SENDERBUSY, so the main loop cannot
   * start a second sender on it, then submits a BlockSender and waits before returning. When
   * nothing is loaded it waits 10 ms and checks the ack timeout.
   */
  private void sendNextBlock() throws InterruptedException {

    int blockNumber = transitionBlock(TransmitBlock.State.LOADED,
                                      TransmitBlock.State.SENDERBUSY);

    if (blockNumber >= 0) {
      // Observers get Boolean.FALSE for each block start, unlike the forced notice at the end.
      notifyStateChanged(false);
      UDPTransmitter.BlockSender sender = new UDPTransmitter.BlockSender(blockNumber);
      this.currentSender = sender;
      sender.addObserver(this);

      if (debugUdp) {
        logDebug(this.transferName +
                     ": " + "====================================");
        logDebug(this.transferName +
                     ": " + this.describeBlockStates());
        logDebug(this.transferName +
                     ": " + "====================================");
      }

      // The full block size is used for pacing even for a short last block.
      int currentBlockSize = settings.blockSize;

      LogManager.getInstance().submit(sender);

      // wait to send
      if (this.settings.blockSenderCount > 1 &&
          this.sockets.length == 1
          && !this.rateLimited) {
        // add in an appropriate wait time
        long waitTime = durationMillis(
            currentBlockSize) * (100 - getWaitPercent()) / 100;

        if (waitTime <= 0) {
          waitTime = 1; // wait(0) would wait until a block is done
        }
        // Senders call notifyAll on ackWaitLock when they stop or finish, so this wait can end
        // early and the next loaded slot is picked up at once.
        synchronized (ackWaitLock) {
          ackWaitLock.wait(waitTime);
        }
      } else if (this.sockets.length <= 1 && !this.rateLimited) {
        // short wait for flow-control
        synchronized (ackWaitLock) {
          ackWaitLock.wait(10);
        }
      } else {
        // short wait
        synchronized (ackWaitLock) {
          ackWaitLock.wait(10);
        }

      }
    } else if (blockNumber == -1) {

      // can't send anything yet; wait a bit longer
      synchronized (ackWaitLock) {

        ackWaitLock.wait(10);

      }
      // After the first 5 seconds of run time, 1,800,000 ms (30 minutes) without any block ack
      // fails the transfer.
      if (isAckTimeout()) {
        // stop the copy attempt
        this.ackTimedOut = true;
        setError(true);
        errorMessage = "Didn't receive an ACK in a reasonable amount of time.";
      }
    }

    // Refreshed after every pass; getLastElapsedTime returns it.
    elapsedTime = Stopwatch.currentMillis() - startTime;
  }

  public void setError(boolean hasError) {
    this.hasError = hasError;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * @return the transferId
   */
  public int getTransferId() {
    return transferId;
  }

  /**
   * @param transferId
   */
  public void setTransferId(int transferId) {
    this.transferId = transferId;
  }

  /**
   * Builds a debug dump with one line per slot, each showing the block, slot, state and a bar of
   * stars for the block's percent sent, sorted by block number. The slot array is read once into a
   * local, so a concurrent swap to the empty array cannot change the loop. A slot whose line fails
   * to build is skipped. Example: 40 percent prints 41 stars.
   */
  private String describeBlockStates() {
    LinkedList<BlockOrder> blocks = new LinkedList<BlockOrder>();
    String blockPct = "";
    int progressInt = 0;
    BlockOrder b;
    TransmitBlock[] tempSenders = this.blockSenders;

    for (int i = 0; i < tempSenders.length; i++) {

      progressInt = 0;
      try {

        int blockIndex = -1;
        blockIndex = tempSenders[i].getBlockNumber();
        if (blockIndex != -1) {

          progressInt = this.blockInfos[blockIndex].progressPercent;
        }

        blockPct = "block "
            + blockIndex
            + " thread["
            + i
            + "]"
            + tempSenders[i].getState().toString()
            + ": ";

        if (progressInt > 100) {
          progressInt = 100;
        }
        blockPct
            += progressBar.substring(0, progressInt + 1) + "\n";
        b = new BlockOrder(tempSenders[i].getBlockNumber(), blockPct);
        blocks.addFirst(b);

      } catch (Exception e) {

      }

    }

    Collections.sort(blocks);

    String returnVal = "";
    while (!blocks.isEmpty()) {
      returnVal += blocks.removeFirst().description;
    }

    return returnVal;
  }

  /**
   * Polls the finished flag every 10 ms until it is set or maxWaitMillis has passed. Joining the
   * current thread cannot end early, so each call acts as a 10 ms sleep, and waited counts that
   * nominal time.
   */
  public void waitForFinish(final long maxWaitMillis) {
    long waitTime = 10;
    long waited = 0;
    while (!this.finished && waited < maxWaitMillis) {
      try {
        Thread.currentThread().join(waitTime);

      } catch (InterruptedException ex) {
        Logger.getLogger(UDPReceiver.class.getName()).log(Level.SEVERE, null, ex);

      }
      waited = waited + waitTime;
    }

  }

  /**
   * Per-block record, indexed by block number: progressPercent is set during the first send pass,
   * packetsSent feeds the in-flight estimate, and state is set to PROCESSING by a reader and to
   * COMPLETE by onBlockAck.
   */
  class BlockInfo {

    public int progressPercent = 0;
    public long packetsSent = 0;
    public UDPTransmitter.BlockState state;

    public BlockInfo() {
      state = BlockState.NEW;
    }

    /**
     * @return true if the block has been completely acknowledged
     */
    public boolean isComplete() {
      return this.state == BlockState.COMPLETE;
    }
  }

  /**
   * Each reader owns one file channel. It repeatedly claims a NEW slot as LOADING, takes the next
   * block number, reads that block into the slot and marks it LOADED. It stops when no blocks
   * remain or the transfer ends.
   */
  private class BlockReader implements Runnable {

    private SeekableByteChannel channel = null;
    private int readerIndex = 0;
    /**
     * Copied from settings when the reader is created.
     */
    private final int blockSize = settings.blockSize;

    public BlockReader(SeekableByteChannel channel, int index) {
      this.channel = channel;
      this.readerIndex = index;
    }

    @Override
    public void run() {

      Thread.currentThread().setName("UDPTransmitter.BlockReader" + readerIndex);

      while (moreBlocks
          && !isComplete()
          && !hasError()
          && !isCancelled()) {

        try {

          // The value is a slot index, and a slot in LOADING cannot be claimed by another reader.
          int currentBlock = transitionBlock(TransmitBlock.State.NEW,
                                             TransmitBlock.State.LOADING);

          if (currentBlock != -1) {
            // read block data from file
            int blockNumber = -1;
            int blockLength = -1;
            // blockLock is taken before blockInfos, so claiming the next block number, updating
            // moreBlocks and marking the block PROCESSING happen as one step for every reader.
            synchronized (blockLock) {

              synchronized (blockInfos) {
                blockNumber = nextBlock;

                nextBlock++;
                // Example: with blockCount 3, readers take blocks 0, 1 and 2; the next claim gets
                // 3, so moreBlocks turns false, the claimed slot becomes ENDOFFILE and the reader
                // leaves its loop, while other readers stop at their next loop check.
                moreBlocks = blockNumber < blockCount;
                if (!moreBlocks) {
                  // we're done loading blocks, no more work is available.
                  if (blockSenders.length > 0) {
                    blockSenders[currentBlock].setState(TransmitBlock.State.ENDOFFILE);
                  }
                  break;
                }
                try {
                  blockInfos[blockNumber].state
                      = BlockState.PROCESSING;
                } catch (Exception ex) {
                  ErrorLogger.log(ex);
                }

              }
            }
            blockLength = blockSize;
            // Example: fileLength 2,500,000 and blockSize 1,000,000 make block 2 length 500,000,
            // and the buffer limit is set to it so only those bytes are read; other blocks read up
            // to the buffer's full limit.
            if (blockNumber == blockCount - 1) {
              // last block
              blockLength = (int) (fileLength % blockSize);
              if (blockLength == 0) {
                blockLength = blockSize;
              }
              //set buffer size
              blockSenders[currentBlock].getBuffer()
                  .limit(blockLength);
            }

            int cnt =
                readBlock(channel,
                          blockSenders[currentBlock].getBuffer(),
                          blockNumber);

            // The length, the cleared buffer, the LOADED state and the block number are set under
            // blockLock together, so transitionBlock never sees a LOADED slot without its block
            // number.
            if (cnt > 0) {

              synchronized (blockLock) {
                blockSenders[currentBlock].setLength(blockLength);

                blockSenders[currentBlock].getBuffer()
                    .clear();
                blockSenders[currentBlock].setState(TransmitBlock.State.LOADED);
                blockSenders[currentBlock].setBlockNumber(blockNumber);
              }

              if (debugUdp) {
                logDebug(transferName
                             + ": loaded block "
                             + blockNumber
                             + " of "
                             + (blockCount - 1)
                             + " into encoders "
                             + currentBlock);
                logDebug(transferName
                             + ": "
                             + describeBlockStates());
              }
              synchronized (blockReadLock) {
                // notify block sender thread that data is ready to send
                blockReadLock.notify();
              }

            } else {

              if (debugUdp) {
                logDebug(transferName + ": " + "no data read");
              }
            }
          } else {
            // went through whole loop, with no new blocks. Wait for more
            if (moreBlocks) {
              try {
                synchronized (blockReadLock) {
                  blockReadLock.wait(20);
                }
              } catch (InterruptedException iex) {
              }
            }
          }
        } catch (NullPointerException npex) {
          if (!isComplete()
              && !hasError()) {
            if (!isCancelled()) {
              ErrorLogger.log(npex);
            }
          }
        }

      }
      // The first matching condition is reported, so running out of blocks takes precedence over
      // completion, error and cancellation.
      if (UDPTransmitter.debugUdp) {
        String cond = null;
        if (!moreBlocks) {
          cond = "[no more blocks]";
        } else if (isComplete()) {
          cond = "[file complete]";
        } else if (hasError()) {
          cond = "[error]";
        } else if (isCancelled()) {
          cond = "[file cancelled]";
        } else {
          cond = "[unknown exit status]";
        }
        UDPTransmitter.logDebug(UDPTransmitter.this.transferName + ": " + "exiting reader thread " + cond);

      }

    }

    /**
     * Reads one block into buff starting at the block's position in the file. The long cast keeps
     * the offset from overflowing int: for example block 3 with blockSize 1,000,000 and fileOffset
     * 500 starts at 3,000,500. It returns the bytes read, 0 when the transfer is already ending,
     * or -1 after a read failure, which also sets the transfer error.
     */
    private int readBlock(
        SeekableByteChannel channel, ByteBuffer buff, int blockNumber) {
      final long offset = (long) blockNumber * settings.blockSize + UDPTransmitter.this.fileOffset;
      long readCount = 0;
      long nanos = System.nanoTime();
      long remaining;
      int pos = 0;

      try {
        // Reads in chunks when readChunkSize is set and smaller than a block. Example: a
        // 500,000-byte last block with 131,072-byte chunks takes three full chunks and a final
        // 106,784-byte read.
        if (settings.readChunkSize > 0
            && settings.readChunkSize < settings.blockSize) {
          remaining = buff.limit(); // the block's own length: the last block may be short
          pos = 0;
          while (remaining > 0 && readCount >= 0) {
            int chunkSize = -1;
            if (remaining < settings.readChunkSize) {
              chunkSize = (int) remaining;
            } else {
              chunkSize = settings.readChunkSize;
            }
            buff.position(pos);
            buff.limit(pos + chunkSize);
            // Holding the channel's monitor keeps the position-and-read pair together for each
            // chunk.
            synchronized (channel) {
              channel.position(offset + pos);
              try {
                readCount = readCount + channel.read(buff);
              } catch (Exception exin) {
                throw exin; // fails the read below: the block must not be sent with data missing
              }
              pos = pos + chunkSize;
              remaining = remaining - chunkSize;
            }

          }

        } else {
          // Otherwise one positioned read starts at the block offset and stops at the buffer
          // limit.
          synchronized (channel) {
            channel.position(offset);
            readCount = channel.read(buff);
            pos =
                (int) (pos + readCount);

          }
        }
      } catch (AsynchronousCloseException ignored) {
        // the channel was closed while reading
      } catch (Exception ioex) {
        // When the transfer is already cancelled, complete or failed, the failure is not an error;
        // returning 0 stops the slot from being marked LOADED.
        if (blockSenders != null
            && (isCancelled() || isComplete() || hasError())) {
          return 0; // just return 0 bytes read, as there is nothing more to
          // do.
        }

        setError(true);
        ErrorLogger.log(ioex);
        errorMessage = ExceptionMessages.describe(ioex);

        readCount = -1;
      }
      long endNanos = System.nanoTime();
      // Only successful reads count toward the read stats; pos is the number of bytes the loop
      // moved through.
      if (readCount > 0) {
        readNanos = readNanos + (endNanos - nanos);
        readBytes = readBytes + pos;
      }
      return (int) readCount;
    }
  }

  /**
   * Listens for acknowledgements and reports from the receiver.
   */
  private class AckListener implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    byte[] ackBytes = null;
    DatagramPacket ackPacket = null;
    ByteBuffer ackByteBuffer = null;
    /**
     * Tallies each reply type byte received.
     */
    Counter.Slot typeCounter = Counter.create(100);
    int listenerIndex;

    public AckListener(DatagramSocket socket, int listenerIndex) {
      this.socket = socket;
      ackBytes = new byte[65000];
      ackPacket = new DatagramPacket(ackBytes, ackBytes.length);
      ackByteBuffer = ByteBuffer.wrap(ackBytes);
      this.listenerIndex = listenerIndex;
    }

    @Override
    public void run() {

      Thread.currentThread().setName("UDPTransmitter.BlockAckListener " + listenerIndex);

      while (!stopped
          && !isComplete()
          && !hasError()
          && !isCancelled()) {

        try {
          // Blocks for at most the 5-second socket timeout set in initialize; the timeout
          // exception is swallowed below, and the loop then rechecks its stop conditions.
          socket.receive(ackPacket);
          // Parsing always starts at byte 0 of the shared receive array.
          ackByteBuffer.clear();
          byte type = ackByteBuffer.get();
          typeCounter.record(type);
          switch (type) {
            case 0:
              // block acknowledgement
              handleBlockAck(ackByteBuffer);
              break;
            case 1:
              // missing packets
              handleMissingBlocks(ackByteBuffer);
              break;
            case 4:
              // round trip time for latency
              handleRtt(ackByteBuffer);

              break;
            case 5:
              // loss event
              handleLossEvent(ackByteBuffer);
              break;
            case 7:
              // receiver stats
              handleStats(ackByteBuffer);
              break;
            case 9:
              // bandwidth update
              handleBandwidthUpdate(ackByteBuffer);
              break;
            default:
              Logger.getLogger(AckListener.class.getName()).log(Level.SEVERE, "Unknown ack type = " + type);
              ErrorLogger.dumpStack();
              break;
          }
          ackByteBuffer.clear();
        } catch (Exception | IOError | OutOfMemoryError ex) {
        }

      }
    }

    /**
     * Fields are read in a fixed order that must match the receiver: nine values (36 bytes after
     * the type byte), then five extended values (20 bytes) when the version supports them, then a
     * 4-byte rate limit and an override byte when rate limits are supported. The server override
     * flag is copied only when localBandwidthOverride is false. The receive speed is then passed
     * to the rate controller as a normal update, not as a loss.
     */
    private void handleStats(ByteBuffer ackByteBuffer) {
      metrics.packetReceiveSpeed =
          ackByteBuffer.getInt();
      metrics.packetReceiveUsage = ackByteBuffer.getFloat();
      metrics.packetReceiveThreads = ackByteBuffer.getInt();

      metrics.packetProcessSpeed = ackByteBuffer.getInt();
      metrics.packetProcessUsage = ackByteBuffer.getFloat();
      metrics.packetProcessThreads = ackByteBuffer.getInt();

      metrics.writeSpeed = ackByteBuffer.getInt();
      metrics.writeUsage = ackByteBuffer.getFloat();
      metrics.writeThreads = ackByteBuffer.getInt();

      ServiceVersion version = session.getServiceVersion();
      if (version.supportsExtendedStats()) {
        metrics.receiveZipSpeed = ackByteBuffer.getInt();
        metrics.receiveZipRatio = ackByteBuffer.getFloat();
        metrics.receiveZipUsage
            = ackByteBuffer.getFloat();
        metrics.receiveMD5Speed =
            ackByteBuffer.getInt();
        metrics.receiveMD5Usage = ackByteBuffer.getFloat();
      }
      if (version.supportsRateLimit()) {
        metrics.receiveRateLimit = ackByteBuffer.getInt();
        boolean newOverride = ackByteBuffer.get() != 0;
        if (!localBandwidthOverride) {
          metrics.isServerBandwidthOverride = newOverride;
        }
      }

      // pass the receive speed on to the rate control
      setRecvSpeedHint(metrics.packetReceiveSpeed);
      if (null != rateControl) {
        rateControl.updateReceiveRate(metrics.packetReceiveSpeed, false);
      }
    }

    /**
     * Reads transfer ID, block number, a count and that many packet indexes; replies for another
     * transfer ID are ignored. The count check keeps the reads inside the 65,000-byte buffer:
     * after the first 13 bytes, 64,987 bytes remain, so at most 16,246 indexes are accepted.
     */
    private void handleMissingBlocks(ByteBuffer ackByteBuffer) {
      if (ackByteBuffer.getInt() == transferId) {
        int blockNumber = ackByteBuffer.getInt();
        int missingCount = ackByteBuffer.getInt();
        if (missingCount < 0 || missingCount > ackByteBuffer.remaining() / 4) {
          return;
        }
        int[] missingPackets = new int[missingCount];
        for (int i = 0; i < missingCount; i++) {
          missingPackets[i] = ackByteBuffer.getInt();
        }
        if (debugUdp) {

          String missingString = "UDP BLOCK MISSING for "
              + blockNumber + ":  [";

          for (int i = 0; i < missingCount; i++) {
            missingString += missingPackets[i] + " ";
          }
          missingString += "]";
          logDebug(transferName + ": " + missingString);
        }

        reportMissingPackets(blockNumber, missingPackets);
      }

    }

    /**
     * The reported receive rate is always logged, but the controller reacts only in rate mode 1,
     * the mode that builds a PacedRateController.
     */
    private void handleLossEvent(ByteBuffer ackByteBuffer) {
      int lastRecvSpeed = ackByteBuffer.getInt();
      logRate(
          "UDP LOSS EVENT.  Destination receive rate : "
              + lastRecvSpeed);
      if (null != rateControl
          && settings.rateMode == 1) {
        rateControl.onLoss();
        rateControl.updateReceiveRate(lastRecvSpeed, true);
      }
    }

    /**
     * The reply carries back the millisecond timestamp RttProber wrote, so the round trip is now
     * minus that value; for example, sent at 1,000 and read at 1,045 gives 45 ms. Negative results
     * are discarded by setRoundTripTime.
     */
    private void handleRtt(ByteBuffer ackByteBuffer) {
      long sentTime = ackByteBuffer.getLong();
      int rtt = (int) (Stopwatch.currentMillis() - sentTime);
      setRoundTripTime(rtt);

      if (debugUdp) {
        logDebug(transferName + ": " + "UDP RTT: " + rtt);
      }
    }

    /**
     * Ignored unless the transfer ID matches. The debug line is written only for a block that was
     * already marked complete, that is, a repeated ack. An out-of-range block number throws here,
     * and the listener loop drops the exception.
     */
    private void handleBlockAck(ByteBuffer ackByteBuffer) {
      if (ackByteBuffer.getInt() == transferId) {
        int blockNumber = ackByteBuffer.getInt();
        if (blockInfos[blockNumber].isComplete()
            && debugUdp) {
          logDebug(transferName + ": " + "UDP BLOCK ACK: " + blockNumber);
        }
        onBlockAck(blockNumber);
      }
    }

    public void stop() {
      stopped = true;
    }

    /**
     * Observers get a forced notice only when the new cap differs from the current send cap.
     */
    private void handleBandwidthUpdate(ByteBuffer ackByteBuffer) {
      // bandwidth update
      final int NEW_MAX = ackByteBuffer.getInt();
      logDebug(transferName + ": " + "NEW MAX BANDWIDTH: " + NEW_MAX);
      if (setSendCap(NEW_MAX)) {
        notifyFinished();
      }
    }
  }

  /**
   * Handles one loaded slot on its own pooled thread: it hashes, optionally compresses, sends
   * every packet, then resends reported missing packets until the receiver acknowledges the block
   * or the transfer stops. As an Observable it notifies observers when the block is done.
   */
  private class BlockSender extends Observable implements Runnable {

    int blockNumber = 0;
    byte packetType = 0;
    /**
     * Captured at construction, so later changes to the transfer ID do not affect a running
     * sender.
     */
    int transferId = getTransferId();
    boolean sleepInit = false;
    int senderIndex = -1;
    /**
     * Sequence number of the block done packets.
     */
    int sequence = 0;
    int blockLength;
    int packetSize;
    /**
     * 0x00 means raw block data; compressBlock sets 0x01 when compressed data is used.
     */
    byte flag = 0x00;
    int socketNumber = 0;
    int destNumber = 0;
    Stopwatch sendTimer = new Stopwatch();

    Stopwatch md5Timer = new Stopwatch();

    Result compressed = null;

    DatagramPacket[] packets;
    byte[] packetData;
    ByteBuffer bb;

    /**
     * Without full-block mode the last block uses lastBlockSize, for example 500,000 instead of
     * 1,000,000; with full-block mode every block reports blockSize.
     */
    public BlockSender(int position) {

      blockNumber = blockSenders[position].getBlockNumber();
      senderIndex = position;

      if (!session.getServiceVersion().usesFullBlocks()) {
        if (blockNumber
            == blockCount - 1) {
          // last block
          blockLength = lastBlockSize;
        } else {
          blockLength = settings.blockSize;
        }
      } else {
        blockLength = settings.blockSize;
      }

      // 18 header bytes come before the data: type 1, transfer ID 4, block number 4, flag 1, block
      // length 4 and packet index 4, so data starts at offset 18.
      packetSize = 18 + settings.packetDataSize;

      prepareBuffers();

      // round-robin socket assignment
      socketNumber = blockNumber % sockets.length;
      destNumber = blockNumber % packets.length;

      // track active senders
      activeBlockSenders.offer(this);

    }

    /**
     * Mark the block as empty and ready to load.
     *
     * @param index the index of the sender
     */
    public void releaseBlock(int index) {
      try {
        synchronized (blockLock) {
          blockSenders[index].unload();

          if (!moreBlocks) {
            blockSenders[index].setState(TransmitBlock.State.ENDOFFILE);
          }
        }
      } catch (NullPointerException noffex) {
        //
      } catch (ArrayIndexOutOfBoundsException ex) {

      }

    }

    /**
     * Order matters: hash first, then compress, because the header written next carries the final
     * flag and length. The first pass is followed by done headers, then the retransmit loop runs
     * until the block is acked. Every exit, including early returns, goes through the finally
     * block.
     */
    @Override
    public void run() {

      String oldName = Thread.currentThread().getName();
      Thread.currentThread().setName("UDPTransmitter.BlockSender "
                                         + senderIndex);

      try {

        /*
         * Get a packet of block data, encode it, and send it out
         */
        incrementActiveSenders();

        logDebug(transferName + ": " + "creating sender for block "
                     + blockNumber);

        // compute md5 if it is necessary
        if (md5Enabled) {
          computeMd5();
          sendProgress();
        }

        compressBlock();

        // After prepareBuffers the buffer position is 9; the flag and length take it to 14, and
        // the mark there lets each packet reset back to write its index and data at the same
        // place.
        bb.put(flag);
        bb.putInt(blockLength);
        bb.mark();

        if (shouldStop()) {
          return;
        }

        logDebug(transferName + ": " + "start sending block "
                     + blockNumber
                     + " through socket "
                     + socketNumber);
        if (!canContinue()) {
          return;
        }
        sendTimer.start();
        sendBlockData();

        if (shouldStop()) {
          return;
        }

        if (md5Enabled) {
          sendProgress();
        }

        // RETRANSMIT marks the slot as fully sent once and now waiting for missing-packet reports
        // or an ack.
        if (canContinue()) {
          // update block status
          synchronized (blockLock) {
            blockSenders[senderIndex].setState(TransmitBlock.State.RETRANSMIT);
          }
          if (debugUdp) {
            logDebug(transferName
                         + ": "
                         + describeBlockStates());
          }
        }

        // Tells the receiver the first pass is over; the same header is resent after each
        // retransmit pass that leaves no missing packets queued.
        sendFirstDone();
        blockSenderNanos = blockSenderNanos + sendTimer.stop();

        // if remote host reports missing packets, retransmit them
        while (canContinue()) {
          throttleWait();
          if (!canContinue()) {
            break;
          }
          sendTimer.start();
          sendMissingPackets();

          if (canContinue()) {
            // send progress update and first done message
            if (!blockSenders[senderIndex].hasMissingPackets()) {

              if (md5Enabled) {
                sendProgress();
              }

              sendFirstDone();
            }
          }
          blockSenderNanos = blockSenderNanos + sendTimer.stop();

        }

        finishBlock();

      } catch (Exception ex) {

        ErrorLogger.log(ex);
        if (!isComplete() && !isCancelled()) {
          // the block is not sent: fail the transfer rather than wait for it
          setError(true);
          errorMessage = ExceptionMessages.describe(ex);
        }
        return;

      } finally {
        Thread.currentThread().setName(oldName);
        // release Thread count
        activeBlockSenders.remove(this);
        decrementActiveSenders();
        synchronized (ackWaitLock) {
          ackWaitLock.notifyAll();
        }
      }

    }

    /**
     * Also wakes the main loop, so it sees the cancellation or error without waiting out its
     * pause.
     */
    private boolean shouldStop() {
      if (isCancelled() || hasError()) {
        synchronized (ackWaitLock) {
          ackWaitLock.notifyAll();
        }
        return true;
      }
      return false;
    }

    /**
     * Marks the slot COMPLETE, counts one block as completed, frees the slot for the readers,
     * drops the packet buffers, notifies observers and wakes the main loop.
     */
    private void finishBlock() {
      synchronized (blockLock) {
        if (blockSenders.length > 0) {
          blockSenders[senderIndex].setState(TransmitBlock.State.COMPLETE);
        }
      }
      if (debugUdp) {
        logDebug(transferName
                     + ": "
                     + describeBlockStates());
      }

      updateCompletedBytes();

      releaseBlock(senderIndex);
      packets = null;
      packetData = null;

      logDebug(transferName
                   + ": "
                   + "done sending block: "
                   + blockNumber);
      notifyBlockDone();

      synchronized (ackWaitLock) {
        ackWaitLock.notifyAll();
      }
    }

    /**
     * False once the block is acknowledged or the transfer completes, is cancelled or fails; every
     * send and wait step checks it.
     */
    private boolean canContinue() {
      return !isComplete()
          && !isCancelled()
          && !hasError()
          && !blockInfos[blockNumber].isComplete();
    }

    /**
     * Resends packets while the slot reports missing ones, moving to the next destination on each
     * pass. sentPackets spans the whole call, so an index reported again during the same call is
     * not sent a second time. An array index failure, as when the slot has been emptied, simply
     * ends the call.
     */
    private void sendMissingPackets() {
      int ii = 0;
      try {
        Set<Integer> sentPackets = new HashSet<Integer>();
        while (canContinue()
            && blockSenders[senderIndex].hasMissingPackets()) {

          destNumber = ii % packets.length;
          ii++;

          if (md5Enabled) {
            sendProgress();
          }

          int[] missingPackets =
              blockSenders[senderIndex].getMissingPackets();
          if (debugUdp) {
            logDebug(transferName
                         + ": "
                         + "sending "
                         + missingPackets.length
                         + " missing packets for block "
                         + blockNumber);
          }
          for (int i = 0; i < missingPackets.length; i++) {
            if (!sentPackets.contains(missingPackets[i])) {
              // send missing packets
              bb.reset();
              bb.putInt(missingPackets[i]);

              try {
                // fill in data packet
                bb.put(blockSenders[senderIndex].getPacketData(missingPackets[i]));
              } catch (Exception ex) {
                continue;
              }

              // Blocks of a single packet send each datagram twice.
              sendPackets(bb, packets,
                          isSinglePacketBlock());
              sentPackets.add(missingPackets[i]);
              packetMeter.add(packetSize);
              incrementPacketsSent();
              blockInfos[blockNumber].packetsSent++;
            }

          }

        }

      } catch (ArrayIndexOutOfBoundsException exx) {
        // block is no longer available... just stop sending
      }
    }

    /**
     * Hashes the slot's original bytes, before any compression, since compressBlock runs
     * afterwards. The slot shows MD5 during the work and goes back to SENDERBUSY in the finally
     * block even if hashing fails.
     */
    private void computeMd5() {
      try {
        // change block status
        synchronized (blockLock) {
          blockSenders[senderIndex].setState(TransmitBlock.State.MD5);
        }

        md5Timer.start();
        hashTracker.update(blockSenders[senderIndex].getBuffer(),
                           blockSenders[senderIndex].getLength(),
                           blockSenders[senderIndex].getBlockNumber());
        md5Nanos = md5Nanos + md5Timer.stop();
        md5Bytes = md5Bytes + blockSenders[senderIndex].getLength();

      } finally {
        // return block to ready state
        synchronized (blockLock) {
          blockSenders[senderIndex].setState(TransmitBlock.State.SENDERBUSY);
        }
        md5Timer.stop();
      }

    }

    /**
     * Runs only when rate limited with compressionLevel above 0. A compression failure is only
     * logged; isCompressed then decides whether compressed data and its length replace the
     * original.
     */
    private void compressBlock() {
      if (rateLimited && compressionLevel > 0) {

        try {
          // change block status
          synchronized (blockLock) {
            blockSenders[senderIndex].setState(TransmitBlock.State.COMPRESSING);
          }

          try {

            compressed = blockSenders[senderIndex].compress(
                compressionLevel, compressionStrategy,
                compressionWindow);

            zipNanos = zipNanos + compressed.nanos;
            zipInputBytes = zipInputBytes + compressed.inputBytes;
            zipOutputBytes = zipOutputBytes + compressed.outputBytes;

            // Each block's output-to-input ratio is added to the tracker reported in the transmit
            // stats.
            Float zipRatio = Result.ratio(compressed.outputBytes, compressed.inputBytes);

            compressionMeter.add(zipRatio.floatValue());

          } catch (Exception ex) {
            ErrorLogger.log(ex);
          }

          if (blockSenders[senderIndex].isCompressed()) {
            // use compressed data
            flag = 0x01;
            // replace length with compressed length
            blockLength = blockSenders[senderIndex].getCompressedLength();

          } else {
            // use original data
            compressed = null;
          }
        } finally {
          // change block status
          synchronized (blockLock) {
            blockSenders[senderIndex].setState(TransmitBlock.State.SENDERBUSY);
          }
        }
      }
    }

    /**
     * One byte array backs every destination's DatagramPacket and the ByteBuffer, so each write
     * through bb changes what every packet will send. The first 9 bytes, type, transfer ID and
     * block number, are written once here.
     */
    private void prepareBuffers() {
      packetData =
          new byte[packetSize];
      packets = new DatagramPacket[remoteAddresses.length];

      bb = ByteBuffer.wrap(packetData);

      // A destination whose packet cannot be built stays null.
      for (int dd = 0; dd < packets.length; dd++) {
        try {
          packets[dd] =
              new DatagramPacket(packetData, packetData.length, remoteAddresses[dd]);
        } catch (Exception e) {
        }
      }

      // pre-fill outgoing packet with common data
      bb.put(packetType); // packet type
      bb.putInt(this.transferId); // transfer ID
      bb.putInt(blockNumber); // block Number

    }

    private boolean isSinglePacketBlock() {
      return blockSenders[senderIndex].getPacketCount() == 1;
    }

    /**
     * Sends every packet of the block once and returns how many went out; the count is 0 if the
     * transfer is already cancelled or failed. Every 100 packets it moves the timer's lap into
     * blockSenderNanos so stats see progress mid-block, and with hashing on it also sends one hash
     * header. Example: packet 49 of 200 sets progress to 24 percent.
     */
    private int sendBlockData() {
      int packetCount = 0;

      if (!isCancelled()
          && !hasError()) {
        // try to load block data
        packetCount = blockSenders[senderIndex].getPacketCount();
      }
      // no error and block is ready for processing

      // create data packets
      int ii = 0;
      long sentBytes = 0;
      for (; ii < packetCount; ii++) {
        if (isCancelled()
            || hasError()) {
          break;
        }
        if (ii % 100 == 99) {
          blockSenderNanos = blockSenderNanos + sendTimer.lap();// flush timer
        }
        // update % complete
        blockInfos[blockNumber].progressPercent
            = (ii * 100 / packetCount);
        bb.reset();
        bb.putInt(ii);

        // The packet data goes right after the 18-byte header.
        blockSenders[senderIndex].fillPacket(ii, packetData, 18);
        long packetBytes = 0;
        // With compression, each packet's byte count is estimated from the ratio and rounded, and
        // the last packet takes the rest so the total equals the compressed size. Example: ratio
        // 0.5 on 1,400-byte packets gives 700 each, and three packets with 2,050 output bytes
        // count 700, 700 and 650.
        if (compressed == null) {
          packetBytes = blockSenders[senderIndex].packetLength;
        } else {
          packetBytes = (long) ((blockSenders[senderIndex].packetLength
              * compressed.ratio)
              + 0.5d);
          if (ii == packetCount - 1) {
            packetBytes = compressed.outputBytes - sentBytes;

          }
        }
        sentBytes = sentBytes + packetBytes;
        byteMeter.add(packetBytes);

        sendPackets(bb, packets,
                    isSinglePacketBlock());
        if (md5Enabled) {

          if (ii % 100 == 99) {// send the destination a partial hash
            sendBlockHeader(1);

          }

        }
        packetMeter.add(packetSize);

        incrementPacketsSent();
        blockInfos[blockNumber].packetsSent++;
      } // for
      return ii;
    }

    /**
     * With a cipher, the whole backing array is encrypted and sent to the current destination as a
     * new datagram; without one, the prebuilt packet for that destination is sent. doubleSend
     * sends the same datagram twice. Unreachable-port and I/O exceptions are ignored; anything
     * else is logged and fails the transfer.
     */
    void sendPackets(ByteBuffer bb, DatagramPacket[] packets, boolean doubleSend) {
      try {
        // if the encryption key is null, simply send the packet.
        // otherwise encrypt it and send that out.
        if (cipher != null) {
          byte[] encryptedBuffer = cipher.encrypt(bb.array());

          DatagramPacket encryptedPacket =
              new DatagramPacket(encryptedBuffer, encryptedBuffer.length,
                                 remoteAddresses[destNumber]);
          sockets[socketNumber].send(encryptedPacket);

          sendBytes = sendBytes + encryptedPacket.getLength();
          if (doubleSend) {
            sockets[socketNumber].send(encryptedPacket);
            sendBytes = sendBytes + encryptedPacket.getLength();

          }

        } else {

          sockets[socketNumber].send(packets[destNumber]);
          sendBytes = sendBytes + packets[destNumber].getLength();
          if (doubleSend) {
            sockets[socketNumber].send(packets[destNumber]);
            sendBytes = sendBytes + packets[destNumber].getLength();

          }
        }
      } catch (PortUnreachableException re) {
        // port is unreachable

      } catch (IOException ioex) {
        // ignored
      } catch (Exception | IOError | OutOfMemoryError ex) {
        ErrorLogger.log(ex);
        setError(true);
      }
    }

    /**
     * Waits for missing-packet reports or an ack before the next retransmit pass. The first call
     * uses min(max(rtt, send time), 5000) and later calls min(rtt, send time times socket count),
     * never less than 500 ms. Example: rtt 40 and a send time of 83 ms give 83, raised to 500: up
     * to 50 sleeps of 10 ms that end early once missing packets arrive, the block is acked or the
     * transfer stops.
     */
    private void throttleWait() {

      long wTemp = 0;
      if (sleepInit) {
        wTemp = Math.min(getRoundTripTime(),
                         durationMillis(blockLength)
                             * sockets.length);
      } else {
        wTemp = Math.min(Math.max(getRoundTripTime(),
                                  durationMillis(blockLength)), 5000);
        sleepInit = true;

      }

      long finalWait = Math.max(wTemp, 500);
      // wait to see if block is returned
      if (finalWait <= 10) {
        try {
          Thread.sleep(finalWait);
        } catch (InterruptedException ex) {
        }
      } else {
        long innerWait = finalWait / 10;

        if (debugUdp) {
          logDebug(transferName + ": "
                       + "sleeping: "
                       + blockNumber
                       + " for "
                       + finalWait
                       + "ms");
        }

        for (int k = 0; isBlockSending(blockNumber,
                                       senderIndex) && k < innerWait; k++) {
          try {
            Thread.sleep(10);

          } catch (InterruptedException ex) {
            //
          }
        }

        if (isBlockSending(blockNumber, senderIndex)) {
          try {
            Thread.sleep(finalWait % 10);
          } catch (InterruptedException iexx) {
          }
        }
      }
    }

    /**
     * True while the block is still waiting, meaning no error, no cancellation, no ack yet and no
     * missing packets queued; false once the slot array has been emptied.
     */
    private boolean isBlockSending(int blockNumber, int senderIndex) {
      synchronized (blockLock) {
        if (blockSenders.length > 0) {

          return !hasError()
              && !isCancelled()
              && !blockInfos[blockNumber].isComplete()
              && !blockSenders[senderIndex].hasMissingPackets();
        } else {
          return false;
        }
      }

    }

    /**
     * Builds an 18-byte done header: type 2, transfer ID, sequence, block number, flag and block
     * length (1+4+4+4+1+4). It is sent twice through this block's socket to destination 0,
     * encrypted if a cipher is set. Packet build or send failures other than unreachable-port and
     * I/O errors fail the transfer.
     */
    private void sendFirstDone() {

      logDebug(transferName + ": "
                   + "sending first done: " + blockNumber);

      ByteBuffer buffer =
          ByteBuffer.allocate(18);
      // send block first done header

      buffer.put((byte) 2);
      // transfer ID
      buffer.putInt(UDPTransmitter.this.transferId);
      // sequence
      buffer.putInt(sequence++);
      // blockNumber
      buffer.putInt(blockNumber);
      // flag
      buffer.put(flag);
      // blockSize
      buffer.putInt(blockLength);

      buffer.flip();

      byte[] encryptedBuffer = null;

      DatagramPacket packet = null;
      try {
        if (cipher != null) {
          encryptedBuffer = cipher.encrypt(buffer.array());
          try {

            packet =
                new DatagramPacket(encryptedBuffer, encryptedBuffer.length,
                                   remoteAddresses[0]);
          } catch (Exception e) {
            ErrorLogger.log(e);
            setError(true);
          }

        } else {
          packet =
              new DatagramPacket(buffer.array(), buffer.capacity(),
                                 remoteAddresses[0]);
        }

        for (int d = 0; d < 2; d++) {

          sockets[socketNumber].send(packet);
        }
      } catch (PortUnreachableException re) {
        // port is unreachable

      } catch (IOException ioex) {
        // ignored

      } catch (Exception | IOError | OutOfMemoryError ex) {
        ErrorLogger.log(ex);
        setError(true);
      }
      packet = null;
    }

    /**
     * The hash header is sent 5 times each time progress is reported.
     */
    private void sendProgress() {
      int packetCount = 5;
      // sendProgress
      sendBlockHeader(packetCount);
    }

    /**
     * Sends a 25-byte hash header through this block's socket to destination 0, repeated
     * packetCount times: type 3, transfer ID and block number take 9 bytes and the rest holds the
     * block's hash bytes. It relies on computeMd5 having already run for this block.
     */
    private void sendBlockHeader(int packetCount) {
      ByteBuffer buffer =
          ByteBuffer.allocate(25);
      // send block hash header

      buffer.put((byte) 3);
      // transfer ID
      buffer.putInt(UDPTransmitter.this.transferId);
      // blockNumber
      buffer.putInt(blockNumber);
      // block hash
      buffer.put(hashTracker.getHashBytes(blockNumber));

      buffer.flip();

      byte[] encryptedBuffer = null;

      DatagramPacket packet = null;

      try {
        if (cipher != null) {
          encryptedBuffer = cipher.encrypt(buffer.array());
          try {

            packet =
                new DatagramPacket(encryptedBuffer, encryptedBuffer.length,
                                   remoteAddresses[0]);
          } catch (Exception e) {
            ErrorLogger.log(e);
            setError(true);
          }

        } else {
          packet =
              new DatagramPacket(buffer.array(), buffer.capacity(),
                                 remoteAddresses[0]);
        }

        for (int d1 = 0; d1 < packetCount; d1++) {

          sockets[socketNumber].send(packet);
        }
      } catch (PortUnreachableException re) {
        // port is unreachable

      } catch (IOException ioex) {
        // ignored

      } catch (Exception | IOError | OutOfMemoryError ex) {
        ErrorLogger.log(ex);
        setError(true);
      }
      packet = null;

    }

    /**
     * The transmitter registers itself as an observer, and its update method does nothing.
     */
    private void notifyBlockDone() {
      setChanged();
      this.notifyObservers();

    }
  }

  /**
   * An out-of-range block number counts as complete, so reportMissingPackets drops reports for it.
   */
  public boolean isBlockComplete(int blockNumber) {
    synchronized (blockInfos) {
      try {
        return blockInfos[blockNumber].isComplete();
      } catch (Exception ex) {
        // don't care at this point
      }
      return true;
    }
  }

  /**
   * When enabled, receives on the local sockets in turn until as many distinct source ports have
   * been seen as there are configured remote ports. Those ports, sorted, replace the configured
   * ones if they differ; for example, configured 5000 and 5001 with packets from 6001 and 6000
   * become 6000 and 6001. Any failure, including the 5-second socket timeout, abandons discovery
   * and keeps the configured ports.
   */
  private void discoverRemotePort() {
    if (isDiscoverPort()) {

      byte[] buf = new byte[16];
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      boolean readComplete = false;
      int socketIndex = 0;
      int[] ports = new int[remotePorts.length];
      Arrays.fill(ports, -1);
      HashMap<String, String> set = new HashMap<String, String>();
      while (!readComplete) {
        try {

          for (socketIndex = 0; socketIndex < sockets.length; socketIndex++) {

            sockets[socketIndex].receive(packet);
            int port = packet.getPort();

            String key = (port + "");
            if (!set.containsKey(key)) {
              // Ports are stored in arrival order at the next free position; the map only records
              // which ones were seen.
              ports[set.size()] = port;
              set.put(key, key);
            }

            if (set.size() == ports.length) {
              readComplete = true;
              break;
            }

          }
        } catch (Exception e) {
          return;

        }

      }
      if (readComplete) {
        Arrays.sort(ports);

        if (!Arrays.equals(this.remotePorts, ports)) {
          logDebug("new remote port: "
                       + Ints.join(ports)
                       + " old: "
                       + Ints.join(this.remotePorts));

          setRemotePorts(ports);
        }
      }

    }
  }

  private void incrementPacketsSent() {
    synchronized (this.packetsSentLock) {
      this.packetsSent++;
    }
  }

  private void incrementActiveSenders() {
    synchronized (this.counterLock) {
      this.activeSenders++;
    }
  }

  private void decrementActiveSenders() {

    synchronized (this.counterLock) {
      this.activeSenders--;
    }
  }

  public int getActiveSenders() {
    return activeSenders;
  }

  /**
   * @return the ackEnabled
   */
  public boolean isAckEnabled() {
    return ackEnabled;
  }

  /**
   * @param ackEnabled the ackEnabled to set
   */
  public void setAckEnabled(boolean ackEnabled) {
    this.ackEnabled = ackEnabled;
  }

  /**
   * @return the waitPercent
   */
  public int getWaitPercent() {
    return waitPercent;
  }

  /**
   * Percent of the block's duration time to wait before sending subsequent
   * blocks.
   *
   * @param waitPercent the waitPercent to set
   */
  public void setWaitPercent(int waitPercent) {
    this.waitPercent = waitPercent;
  }

  @Override
  public UDPTransferMetricsContainer getTransferMetrics() {
    return UDPTransferMetricsContainer.newInstance(this.metrics);
  }

  /**
   * @return the roundTripTime
   */
  public int getRoundTripTime() {
    return roundTripTime;
  }

  /**
   * @param roundTripTime the roundTripTime to set
   */
  public void setRoundTripTime(int roundTripTime) {
    // Negative values are discarded; accepted values also go to the rate controller if one exists.
    if (roundTripTime >= 0) {
      this.roundTripTime = roundTripTime;
      if (null != rateControl) {
        rateControl.setRoundTripTime(roundTripTime);
      }
    }
  }

  public void setRecvSpeedHint(int speed) {
    if (speed >= 0) {
      lastRecvSpeed = speed;
    }
  }

  @Override
  public void update(Observable o, Object arg) {
  }

  /**
   * Counts every packet sent, including retransmits, as a full payload and ignores compression;
   * for example 1,000 packets of 1,400 bytes give 1,400,000.
   */
  @Override
  public long getTotalSent() {
    return this.packetsSent * this.settings.packetDataSize;
  }

  @Override
  public long getTotalRunTime() {
    return (Stopwatch.currentMillis() - startTime);
  }

  public long getLastElapsedTime() {
    return elapsedTime;
  }

  /**
   * Gets the progress of the transfer.
   *
   * @return the current progress, in an interval of 0-100
   */
  @Override
  public int getProgress() {

    // An empty file reports 100 at once; otherwise for example 250,000 of 1,000,000 bytes gives
    // 25.
    if (getFileLength() == 0) {
      return 100;
    }
    long progress = (getBytesTransferred() * 100 / getFileLength());

    return (int) progress;
  }

  @Override
  public long getBytesTransferred() {
    // When rate limited only finished blocks count; otherwise an estimate for blocks still being
    // sent is added.
    if (isRateLimited()) {
      return this.completedBytes;
    } else {
      return this.completedBytes + computeInFlightBytes();
    }
  }

  @Override
  public boolean hasError() {
    return hasError;
  }

  @Override
  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public boolean isAborted() {
    return aborted;
  }

  @Override
  public void cancel(boolean force) {
    setCancelled(true);
  }

  @Override
  public boolean isComplete() {
    return complete;
  }

  /**
   * Percent of the number of packets sent that have been reported missing
   *
   * @return percent of packets reported, at the block level
   */
  @Override
  public double getAckPercent() {
    // Reports 0 until at least 5 packets have been reported missing; for example 50 missing out of
    // 1,000 sent gives 5.0.
    synchronized (statsLock) {
      if (missingPacketCount < 5 || packetsSent == 0) {

        return 0d;
      } else {

        return (100.0d * (this.missingPacketCount) / this.packetsSent);
      }

    }
  }

  @Override
  public int getCopyRate() {
    /*
     * make sure that this is never zero or else there will be a divide by zero
     * exception.
     */
    long runTime = getTotalRunTime();
    if (runTime < 1) {
      runTime = 1;
    }
    return (int) (getTotalSent() * 8
        / runTime);
  }

  @Override
  public int getPacketRate() {
    return this.packetMeter.getRate();
  }

  @Override
  public int getByteRate() {
    return this.byteMeter.getRate();
  }

  /**
   * Get the transfer ack timeout state.
   *
   * @return true if the transfer ack timed out.
   */
  public boolean isAckTimedOut() {
    return ackTimedOut;
  }

  /**
   * Set the transfer ack timeout state.
   *
   * @param ackTimedOut sets the ack timeout state for the transfer
   */
  public void setAckTimedOut(boolean ackTimedOut) {
    this.ackTimedOut = ackTimedOut;
  }

  public boolean isRateControlEnabled() {
    return this.settings.rateControlEnabled;
  }

  public void setRateControlEnabled(boolean rateControlEnabled) {
    this.settings.rateControlEnabled = rateControlEnabled;
  }

  /**
   * @param complete the complete to set
   */
  @Override
  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  @Override
  public String getTransferName() {
    return transferName;
  }

  @Override
  public void setTransferName(String transferName) {
    this.transferName = transferName;

  }

  @Override
  public long getFileLength() {
    return fileLength;
  }

  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }

  /**
   * Does nothing unless debugUdp is on; then it logs at FINEST and also prints.
   */
  private static void logDebug(String message) {
    if (debugUdp) {
      Logger.getLogger(UDPTransmitter.class.getName()).finest(message);
      System.out.println(message);
    }
  }

  private void logRate(String message) {
    Logger.getLogger(UDPTransmitter.class.getName()).finest(message);
    if (debugRate) {
      System.out.println(message);
    }
  }

  /**
   * Also splits the rate across the sockets, for example 900 over 4 sockets gives 225 each.
   * RateControlThread calls this every 200 ms with the controller's current rate.
   */
  public void setMaxRate(int rate) {
    this.maxRate = rate;
    if (null != rateControl) {
      rateControl.setMaxRate(rate);
    }
    if (sockets != null) {
      for (int i = 0; i < sockets.length; i++) {
        if (sockets[i] != null) {

          sockets[i].setMaxRate(rate / sockets.length);
        }
      }
    }
  }

  /**
   * set send cap, trigger rate controller
   *
   * @return true if the cap changed
   */
  public boolean setSendCap(int rate) {
    // Returns true only when the value changes, and only a change is pushed to the rate
    // controller.
    if (sendCap != rate) {
      sendCap = rate;
      pushCapToRateControl();
      return true;
    }
    return false;
  }

  public int getSendCap() {
    return sendCap;
  }

  /**
   * set receive cap, trigger rate controller.
   *
   * @return true if the cap changed
   */
  public boolean setRecvCap(int rate) {
    boolean retval = false;
    if (recvCap != rate) {
      recvCap = rate;
      pushCapToRateControl();
      retval = true;
    }
    return retval;
  }

  public int getRecvCap() {
    return recvCap;
  }

  /**
   * set receive/send cap, trigger rate controller if changed.
   *
   * @return true if the effective cap changed
   */
  public boolean setCaps(int rRate, int sRate) {
    // Compares the effective cap before and after both values change. Example: recv 0 and send 500
    // give 500; setting recv 300 and send 500 gives 300, so the method returns true and pushes
    // 300.
    boolean retval = false;
    int oldRate = getEffectiveCap();
    recvCap = rRate;
    sendCap = sRate;
    int newRate = getEffectiveCap();
    if (oldRate != newRate) {
      retval = true;
      pushCapToRateControl();
    }
    return retval;
  }

  /**
   * compute overall rate cap
   */
  public int getEffectiveCap() {
    // Values of zero or less count as no cap, so only positive caps are compared; with neither
    // positive the result is 0.
    int retval = 0;
    if (sendCap > 0 && recvCap > 0) {
      retval = Math.min(recvCap, sendCap);
    } else if (recvCap > 0) {
      retval = recvCap;
    } else if (sendCap > 0) {
      retval = sendCap;
    }
    return retval;
  }

  private void pushCapToRateControl() {
    if (null != rateControl) {
      rateControl.setRateCap(getEffectiveCap());
    }
  }

  /**
   * @param rateLimited the rateLimited to set
   */
  public void setRateLimited(boolean rateLimited) {
    this.rateLimited = rateLimited;
  }

  /**
   * @param compressionWindow the compressionWindow to set
   */
  public void setCompressionWindow(int compressionWindow) {
    this.compressionWindow = compressionWindow;
  }

  /**
   * @param compressionLevel the compressionLevel to set
   */
  public void setCompressionLevel(int compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  /**
   * @param compressionStrategy the compressionStrategy to set
   */
  public void setCompressionStrategy(int compressionStrategy) {
    this.compressionStrategy = compressionStrategy;
  }

  public void setMd5Enabled(boolean md5Enabled) {
    this.md5Enabled = md5Enabled;
  }

  /**
   * @param remotePorts the remotePorts to set
   */
  public void setRemotePorts(int[] remotePorts) {
    // Writes into the existing remoteAddresses array, so it needs initialize to have run and no
    // more ports than that array holds.
    this.remotePorts = remotePorts;
    for (int i = 0; i < this.remotePorts.length; i++) {
      remoteAddresses[i] =
          new InetSocketAddress(this.remoteHost, this.remotePorts[i]);

    }
  }

  /**
   * @param discoverPort the discoverPort to set
   */
  public void setDiscoverPort(boolean discoverPort) {
    this.discoverPort = discoverPort;
  }

  /**
   * @param rate the rate target to set
   */
  public void setRateTarget(int rate) {

    this.settings.rateTarget = rate;
    if (this.rateControl != null) {
      this.rateControl.setRateTarget(rate);
    }
  }

  /**
   * @return the maxRate
   */
  public int getMaxRate() {
    return maxRate;
  }

  public int getBlockSenderCount() {
    return settings.blockSenderCount;
  }

  /**
   * @return the rateLimited
   */
  public boolean isRateLimited() {
    return rateLimited;
  }

  /**
   * @return the compressionLevel
   */
  public int getCompressionLevel() {
    return compressionLevel;
  }

  /**
   * @return the compressionStrategy
   */
  public int getCompressionStrategy() {
    return compressionStrategy;
  }

  /**
   * @return the discoverPort
   */
  public boolean isDiscoverPort() {
    return discoverPort;
  }

  /**
   * Marks a block as acknowledged by the receiver.
   *
   * @param blockNumber
   */
  public void onBlockAck(int blockNumber) {
    synchronized (blockInfos) {
      try {
        blockInfos[blockNumber].state = BlockState.COMPLETE;
      } catch (Exception ex) {
        //
      }
    }
    lastAckTime = Stopwatch.currentMillis();
  }

  /**
   * Estimates bytes sent for blocks still PROCESSING as packets sent times payload size, capped at
   * one block per such block. Example: two blocks with 500 and 900 packets of 1,400 bytes give
   * 1,960,000, under the cap of 2 × 1,000,000. Retransmits count too, and the cap bounds them.
   */
  private long computeInFlightBytes() {
    int processing = 0;
    long inFlightBytes = 0;
    int blocksInFlight = 0;

    if (isComplete()) {

      return 0;
    }
    if (!this.running) {
      return 0;

    }
    synchronized (blockInfos) {

      for (int i = 0; i < blockInfos.length; i++) {
        if (blockInfos[i].state
            == BlockState.PROCESSING) {

          blocksInFlight++;
          processing = (int) (processing + this.blockInfos[i].packetsSent);
        }
      }
    }

    inFlightBytes = processing * settings.packetDataSize;
    if (inFlightBytes > settings.blockSize
        * blocksInFlight) {
      inFlightBytes = settings.blockSize * blocksInFlight;
    }

    return inFlightBytes;
  }

  /**
   * Returns -1 when no slot holds the block, for example after it was released.
   */
  private int findBlockIndex(int blockNumber) {
    for (int i = 0; i < blockSenders.length; i++) {
      if (blockSenders[i].getBlockNumber() == blockNumber) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Adds one block's worth of bytes, whatever block finished, and never goes beyond fileLength.
   * Example: fileLength 2,500,000 and blockSize 1,000,000 add 1,000,000, then 1,000,000, then
   * 500,000 once a full block would overshoot, then 0. A file exactly one block long gets
   * fileLength at once.
   */
  private void updateCompletedBytes() {

    synchronized (completedLock) {
      long added = 0;

      if (completedBytes == 0 && settings.blockSize == fileLength) {
        added = fileLength;
      } else if (completedBytes != fileLength) {
        if (completedBytes + settings.blockSize > fileLength) {
          added = fileLength % settings.blockSize;
        } else {
          added = settings.blockSize;
        }
      }

      completedBytes = this.completedBytes + added;
    }

  }

  private boolean isAckTimeout() {
    if (getTotalRunTime() < 5000) {
      return false;
    } else {
      if (Stopwatch.currentMillis() - this.lastAckTime > 1800000) {
        return true;
      }
    }
    return false;
  }

  /**
   * Estimated send time for the bytes at the current max rate, with 0 or anything above 10,000,000
   * treated as 10,000,000. Example: 1,048,576 bytes at 100,000 give 8,388,608 / 100,000 = 83.
   */
  private long durationMillis(long bytes) {
    int rate = getMaxRate();
    if (rate == 0 || rate > 10000000) {
      rate = 10000000;
    }

    return bytes * 8 / (rate);
  }

  /**
   * Notify observers of a state change.
   */
  private void notifyStateChanged(boolean force) {

    Boolean newValue = new Boolean(force);
    this.setChanged();
    this.notifyObservers(newValue);
  }

  /**
   * Notify observers with a forced state change.
   */
  private void notifyFinished() {

    this.notifyStateChanged(true);
  }

  @Override
  public int getCurrentByteRate() {
    this.byteMeter.getRate();
    return this.byteMeter.getLastRate();
  }

  /**
   * @return the rate target
   */
  public int getRateTarget() {
    return this.settings.rateTarget;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  /**
   * Usage is busy read time divided by the window length, and speed is bytes times 8 times
   * 1,000,000 over window nanoseconds. Example: 12,500,000 bytes over 1,000,000,000 ns give
   * 100,000. Counters and the window reset after each call; a window of zero or less just
   * restarts.
   */
  void updateReadStats() {
    long elapsedTime = System.nanoTime() - this.readWindowStart;
    if (elapsedTime <= 0) {
      this.readWindowStart = System.nanoTime();
      return;
    }
    metrics.readUsage = (float) (((double) readNanos) / elapsedTime);
    int speed = (int) (readBytes * 8 * 1000000 / elapsedTime);
    metrics.readSpeed = speed;
    readNanos = 0;
    readBytes = 0;
    readWindowStart = System.nanoTime();
  }

  /**
   * Update the block sender stats.
   */
  public void updateBlockSenderStats() {
    // Same calculation as the read stats, using the send time and bytes handed to the sockets.
    long elapsedTime = System.nanoTime() - this.blockSenderWindowStart;
    if (elapsedTime <= 0) {
      this.blockSenderWindowStart = System.nanoTime();
      return;
    }
    metrics.blockSenderUsage = (float) (((double) blockSenderNanos) / elapsedTime);
    int speed = (int) (sendBytes * 8 * 1000000 / elapsedTime);
    metrics.blockSenderSpeed = speed;
    blockSenderNanos = 0;
    sendBytes = 0;
    blockSenderWindowStart = System.nanoTime();
  }

  /**
   * Update the compression stats.
   */
  public void updateZipStats() {
    // Speed here is based on compressed output bytes; the input counter is reset but not used in
    // the result.
    long elapsedTime = System.nanoTime() - this.zipWindowStart;
    if (elapsedTime <= 0) {
      this.zipWindowStart = System.nanoTime();
      return;
    }
    metrics.transmitZipUsage = (float) (((double) zipNanos) / elapsedTime);
    int speed = (int) (zipOutputBytes * 8 * 1000000 / elapsedTime);
    metrics.transmitZipSpeed = speed;
    metrics.transmitZipRatio = this.compressionMeter.getRatio();
    zipNanos = 0;
    zipInputBytes = 0;
    zipOutputBytes = 0;
    zipWindowStart = System.nanoTime();
  }

  /**
   * Update block hash stats.
   */
  public void updateMd5Stats() {
    // Same calculation, using hashing time and the bytes hashed.
    long elapsedTime = System.nanoTime() - this.md5WindowStart;
    if (elapsedTime <= 0) {
      this.md5WindowStart = System.nanoTime();
      return;
    }
    metrics.transmitMD5Usage = (float) (((double) md5Nanos) / elapsedTime);
    int speed = (int) (md5Bytes * 8 * 1000000 / elapsedTime);
    metrics.transmitMD5Speed = speed;
    md5Nanos = 0;
    md5Bytes = 0;
    md5WindowStart = System.nanoTime();
  }

  /**
   * @return the blockReaderCount
   */
  public int getBlockReaderCount() {
    // Reports 1 until the readers are created in runTransfer.
    if (blockReaders == null) {
      return 1;
    }
    return blockReaders.length;
  }

  @Override
  protected boolean isCancelled() {
    return cancelled;
  }

  /**
   * @param cancelled the cancelled to set
   */
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * Without a rate controller the mode is LIMIT_MAXRATE.
   */
  public Transfer.RateMode getRateMode() {
    if (null != rateControl) {
      return rateControl.getRateMode();
    }
    return Transfer.RateMode.LIMIT_MAXRATE;
  }

  /**
   * Asks every helper runnable to stop, then drains the active-sender queue and stops each
   * remaining sender.
   */
  @Override
  public void releaseThreads() {
    LogManager.stopAll(this.blockReaders);
    LogManager.stopAll(this.ackListeners);
    LogManager.stop(statsRunnable);
    LogManager.stop(statsSender);
    LogManager.stop(rateControlThread);
    LogManager.stop(rttProber);
    BlockSender bi = activeBlockSenders.peek();
    while (bi != null) {
      LogManager.stop(activeBlockSenders.poll());
      bi = activeBlockSenders.peek();
    }

  }

  /**
   * Sends ping packets to the receiver to measure the round trip time.
   */
  private class RttProber implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    long interval = 200;

    public RttProber(DatagramSocket socket, long interval) {
      this.socket = socket;
      this.interval = interval;
    }

    @Override
    public void run() {
      byte[] buf = new byte[14];
      ByteBuffer bb = ByteBuffer.wrap(buf);
      DatagramPacket packet = null;
      try {
        packet = new DatagramPacket(buf, buf.length, remoteAddresses[0]);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      while (!stopped && !isComplete() && !hasError() && !isAborted()) {

        // write indicator for packet type, in this case, a ping
        bb.put((byte) 4);
        bb.putLong(Stopwatch.currentMillis());
        bb.put((byte) 6);
        bb.putInt(roundTripTime);
        // Each round rewrites the same array from position 0, then clear resets it for the next
        // ping.
        bb.flip();

        try {
          if (cipher != null) {
            byte[] encryptedData = cipher.encrypt(bb.array());
            ((PortSocket) this.socket).sendPacket(new DatagramPacket(encryptedData, encryptedData.length,
                                                                     remoteAddresses[0]));
          } else {
            ((PortSocket) this.socket).sendPacket(packet);
          }
        } catch (IOException e) {
        }
        bb.clear();
        try {
          Thread.sleep(interval);
        } catch (InterruptedException ex) {
        }

      }

    }

    public void stop() {
      stopped = true;
    }
  }

  /**
   * Sends the transmitter stats to the receiver.
   */
  private class StatsSender implements Runnable {

    DatagramSocket socket = null;
    boolean stopped = false;
    long interval = 200;

    public StatsSender(DatagramSocket socket, long interval) {
      this.socket = socket;
      this.interval = interval;
    }

    @Override
    public void run() {
      byte[] buf = null;
      int packetType = 8;
      ServiceVersion version = session.getServiceVersion();
      if (version.supportsRateLimit()) {
        buf = new byte[50];
      } else if (version.supportsExtendedStats()) {
        buf = new byte[45];
      } else {
        buf = new byte[25];
      }

      ByteBuffer bb = ByteBuffer.wrap(buf);
      DatagramPacket packet = null;
      try {
        packet = new DatagramPacket(buf, buf.length, remoteAddresses[0]);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }

      while (!stopped && !isComplete() && !hasError() && !isAborted()) {

        // write indicator for packet type, in this case, stats
        bb.put((byte) packetType);
        bb.putInt(metrics.readSpeed);
        bb.putFloat(metrics.readUsage);
        bb.putInt(metrics.readThreads);

        bb.putInt(metrics.blockSenderSpeed);
        bb.putFloat(metrics.blockSenderUsage);
        bb.putInt(metrics.blockSenderThreads);
        if (version.supportsExtendedStats()) {
          bb.putInt(metrics.transmitMD5Speed);
          bb.putFloat(metrics.transmitMD5Usage);
          bb.putInt(metrics.transmitZipSpeed);
          bb.putFloat(metrics.transmitZipRatio);
          bb.putFloat(metrics.transmitZipUsage);
        }
        if (version.supportsRateLimit()) {
          bb.putInt(metrics.transmitRateLimit);
          bb.put((byte) (metrics.isServerBandwidthOverride ? 1 : 0));
        }
        bb.flip();

        try {
          if (cipher != null) {
            byte[] encryptedData = cipher.encrypt(bb.array());
            ((PortSocket) this.socket).sendPacket(new DatagramPacket(encryptedData, encryptedData.length,
                                                                     remoteAddresses[0]));
          } else {
            ((PortSocket) this.socket).sendPacket(packet);
          }
        } catch (IOException e) {
        }
        bb.clear();
        try {
          Thread.sleep(interval);
        } catch (InterruptedException ex) {
        }

      }

    }

    public void stop() {
      stopped = true;
    }
  }

  /**
   * The constructor creates the shared rateControl, paced in rate mode 1 and token-based
   * otherwise, and seeds it with packet size, round-trip time, max rate, cap and target. Every 200
   * ms the loop pushes any change in the effective cap and copies the controller's rate into
   * setMaxRate, which re-divides the per-socket limits.
   */
  private class RateControlThread extends Observable implements Runnable {

    /**
     * Full datagram size: the 18-byte header plus the packet payload.
     */
    int packetSize = 18 + settings.packetDataSize;
    boolean stopped = false;

    public RateControlThread(int rtt, int transmitRate, boolean enabled) {

      if (settings.rateMode == 1) {
        rateControl = new PacedRateController();
      } else {
        rateControl =
            new TokenRateController();
      }

      rateControl.setDatagramSize(packetSize);
      rateControl.setRoundTripTime(rtt);
      rateControl.setMaxRate(getMaxRate());
      rateControl.setPacketSize(getPacketSize());
      rateControl.setRateCap(getEffectiveCap());
      rateControl.setRateTarget(transmitRate);
    }

    public void stop() {
      this.stopped = true;

    }

    @Override
    public void run() {

      Thread.currentThread().setName("UDPTransmitter.RateControl");

      int lastCap = getEffectiveCap();

      while (!stopped
          && !isComplete()
          && !hasError()
          && !isCancelled()) {
        try {
          synchronized (this) {
            // Acts as a 200 ms pause between checks.
            this.wait(200);
          }
        } catch (InterruptedException ex) {
        }
        int newCap = getEffectiveCap();
        if (newCap - lastCap != 0) {
          lastCap = newCap;
          rateControl.setRateCap(lastCap);
        }
        setMaxRate(rateControl.getRate());
      }

    }

  }

  /**
   * Sorts dump lines by block number, lowest first, so slots holding no block (number -1) come
   * first.
   */
  class BlockOrder implements Comparable<UDPTransmitter.BlockOrder> {

    int order = -2;
    String description = "";

    public BlockOrder(int order, String description) {
      this.order = order;
      this.description = description;
    }

    @Override
    public int compareTo(UDPTransmitter.BlockOrder compareObj) {

      int compareNumber = compareObj.order;

      if (this.order > compareNumber) {
        return 1;
      } else if (this.order < compareNumber) {
        return -1;
      } else {
        return 0;
      }
    }

  }
}
