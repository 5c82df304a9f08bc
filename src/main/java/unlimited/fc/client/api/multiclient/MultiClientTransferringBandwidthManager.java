/*
 * Splits a total bandwidth among the active clients of a transferring state. Idle UDP clients are
 * removed first and fixed at MINIMUM_BANDWIDTH. In SKIP_SERVER_OVERRIDE mode, clients with a
 * server override are dropped. The remaining clients are counted, then sorted so that
 * server-overridden clients come first, ordered from highest to lowest server-restricted rate.
 * Each client in turn then takes either its server rate or an even share of what is left. The
 * final total and client counts go to the state's rate distributer.
 */
package unlimited.fc.client.api.multiclient;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.PropertyReader;
import unlimited.core.util.Property;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.util.stream.StreamConsumer;
import unlimited.fc.client.api.util.stream.StreamFilter;
import unlimited.fc.client.api.util.stream.StreamOperator;
import unlimited.fc.client.api.util.stream.Streamer;

public class MultiClientTransferringBandwidthManager
{
    /**
     * Minimum bandwidth assigned to a single client
     */
    public static final int MINIMUM_BANDWIDTH = 56;
    /**
     * A cached property with a default of false. It controls whether logBandwidth writes anything.
     */
    public static Property.Cached<Boolean> USE_DETAILED_LOGGING = getDefaultBandwidthLogging();

    public static Property.Cached<Boolean> getDefaultBandwidthLogging()
    {
        return PropertyReader.read("unlimited.fc.detailedBandwidthLogging", false, 1000);
    }

    private TransferringState state;
    private ClientLogger logger;

    public MultiClientTransferringBandwidthManager(TransferringState multiClientTransferringState)
    {
        this.state = multiClientTransferringState;
        this.logger = multiClientTransferringState.getLogger();
        // Falls back to the default logger, so that logBandwidth always has a logger to use.
        if (logger == null)
            logger = ClientLogger.getDefaultLogger();
    }

    private void logBandwidth(String message)
    {
        if (USE_DETAILED_LOGGING.get())
        {
            logger.debug("Bandwidth: " + message);
        }
    }

    public void setTargetRate(int totalBandwidth)
    {
        setTargetRate(totalBandwidth, MultiClientManagerSystemProperties.getDefaultBWDistributionMode());
    }

    public void setTargetRate(int totalBandwidth, BandwidthDistributionMode distributionMode)
    {
        logBandwidth("setting target rate: " + totalBandwidth + " for mode: " + distributionMode.name());
        try
        {
            IdleFilter idleFilter = new IdleFilter();
            // The counter also carries the distribution mode, which RateConsumer takes from it.
            CountingOperator counter = new CountingOperator(distributionMode);
            // Server-overridden clients first, then by highest server-restricted rate
            Streamer
                    .buildCollectionStream(this.state.getParent().getActiveClientsCopy())
                    .filter(idleFilter)
                    .filter(new ServerOverrideFilter(distributionMode))
                    // Prepare for stream by counting the number of elements in the stream
                    .operateNow(counter)
                    .sort(new BandwidthComparator())
                    // set the bandwidth
                    .forEach(new RateConsumer(totalBandwidth, counter));

            // populate rate distributer with the total rate and the client counts
            this.state.getRateDistributer().distribute(totalBandwidth,
                                              counter.mechanismCount + idleFilter.idleCount, idleFilter.idleCount);
        }
        catch (Exception e)
        {
            // On any failure the stack trace is printed and logged, and the rate distributer is
            // not called for this round.
            e.printStackTrace();
            this.state.getParent().getLogger().error("Errors distributing bandwidth", e);
        }
    }

    private class BandwidthComparator implements Comparator<FileTransferMechanism>
    {
        @Override
        public int compare(FileTransferMechanism first, FileTransferMechanism second)
        {
            return ComparisonChain
                    .start()
                    .compareTrueFirst(first.isServerOverridebandwidth(), second.isServerOverridebandwidth())
                    .compare(second.lastServerRestrictedRate(), first.lastServerRestrictedRate())
                    .result();
        }
    }

    private class RateConsumer implements StreamConsumer<FileTransferMechanism>
    {
        int remainingBandwidth;
        int remainingClients;
        CountingOperator counter;
        private final BandwidthDistributionMode distributionMode;

        public RateConsumer(int totalBandwidth, CountingOperator counter)
        {
            this.remainingBandwidth = totalBandwidth;
            this.counter = counter;
            // Starts at the number of clients the counter saw in the same filtered stream. It
            // drops by one for each consumed client, so it is at least 1 at each division.
            this.remainingClients = counter.mechanismCount;
            this.distributionMode = counter.mode;
        }

        @Override
        public void consume(FileTransferMechanism value)
        {
            // An even share of what is left, never below MINIMUM_BANDWIDTH. For a total of 1000
            // and three clients: 1000/3=333, then 667/2=333, then 334/1=334. Because of the floor,
            // the rates handed out can add up to more than the total.
            int estimatedBandwidthPerClient = Math.max(remainingBandwidth/ this.remainingClients, MINIMUM_BANDWIDTH);
            logBandwidth("estimatedBandwidthPerClient: " + estimatedBandwidthPerClient + "for Client: " +
                         value.toString());
            // Counts down for overridden clients too, so their share is taken out of the divisor
            // even when their server rate differs from the estimate.
            remainingClients--;

            if (value.isServerOverridebandwidth())
            {
                int serverRate = value.lastServerRestrictedRate();

                switch (this.distributionMode)
                {

                    // The server rate is applied in full, even if it is more than the bandwidth
                    // still left.
                    case RESPECT_SERVER_IGNORE_LIMITS:
                        remainingBandwidth -= serverRate;
                        logBandwidth("Setting transferOverride to " + serverRate + "for Client: " + value.toString());
                        value.setTransferToServerOverride(serverRate);
                        break;

                    case RESPECT_SERVER_WITHIN_LIMITS:

                        // Clamps the server rate to what is left. For example, a server rate of
                        // 400 with 300 remaining sets 300 and leaves 0.
                        if (remainingBandwidth < serverRate)
                            serverRate = remainingBandwidth;

                        remainingBandwidth -= serverRate;
                        logBandwidth("Setting transferOverride to " + serverRate + "for Client: " + value.toString());
                        value.setTransferToServerOverride(serverRate);
                        break;

                    // Any other mode leaves the overridden client's rate unchanged. Its client
                    // slot is still used up.
                    default:
                        // nothing to do
                }
                return;
            }

            remainingBandwidth -= estimatedBandwidthPerClient;
            logBandwidth("Setting Target Rate to " + estimatedBandwidthPerClient);
            value.setTargetRate(estimatedBandwidthPerClient);
        }
    }

    private class IdleFilter implements StreamFilter<FileTransferMechanism>
    {
        int idleCount = 0;

        @Override
        public boolean accept(FileTransferMechanism value)
        {
            // The filter sets the rate as a side effect of filtering. Idle clients are excluded
            // from the counter, but idleCount still adds them to the totals given to the rate
            // distributer.
            if (value.isIdle() && value.getMode() == FCClientSession.MODE_UDP)
            {
                // Idle clients in mode 4 only get the minimum bandwidth and are counted separately
                this.idleCount++;
                value.setTargetRate(MINIMUM_BANDWIDTH);
                return false;
            }
            return true;
        }
    }

    private class CountingOperator implements StreamOperator<FileTransferMechanism>
    {
        public int mechanismCount = 0;
        final BandwidthDistributionMode mode;

        public CountingOperator(BandwidthDistributionMode distributionMode)
        {
            this.mode = distributionMode;
        }

        @Override
        public void operate(FileTransferMechanism value)
        {
            mechanismCount++;
        }
    }

    private class ServerOverrideFilter implements StreamFilter<FileTransferMechanism>
    {
        final BandwidthDistributionMode mode;

        public ServerOverrideFilter(BandwidthDistributionMode distributionMode)
        {
            this.mode = distributionMode;
        }

        @Override
        public boolean accept(FileTransferMechanism value)
        {
            // Only in this mode are overridden clients dropped. In the other modes they pass
            // through, and RateConsumer handles them.
            if (this.mode == BandwidthDistributionMode.SKIP_SERVER_OVERRIDE && value.isServerOverridebandwidth())
            {
                return false;
            }
            return true;
        }
    }

}
