package app.truetime;

import android.net.TrafficStats;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

//Singleton that makes NTP requests and caches response values.

public final class TrueTime {

    /**
     * Created lazily by getInstance; the field is public, so it can also be replaced directly.
     */
    public static TrueTime instance; // Singleton instance.
    /**
     * SystemClock.elapsedRealtime at the moment the NTP reply arrived; zero means not cached.
     */
    public final AtomicLong deviceCachedTime; // Cache for device's time from last boot.

    /**
     * NTP time in Unix milliseconds at the reply moment; zero is the not-set marker that
     * isInitialized checks.
     */
    public final AtomicLong ntpCachedTime; // Cache for sntp time from last boot.

    /**
     * Compared against fixedPointToMillis output, so the unit is milliseconds.
     */
    public float maxRootDelay; // NTP param: only accept NTP responses with a root delay not larger than this.

    public float maxRootDispersion; // NTP param: only accept NTP responses with a root dispersion not larger than this.

    /**
     * Milliseconds; the round trip minus the server's hold time must stay strictly below this.
     */
    public int maxResponseDelay; // NTP param: only accept NTP responses with a server response time delay smaller than this.

    public int timeoutMillis; // Socket timeout in milliseconds: default is 30 seconds.

    // Specified NTP host server
    public String ntpHost;

    /**
     * Unchecked, so it needs no throws clause; I/O failures arrive wrapped in it.
     */
    public static class TrueTimeException extends RuntimeException {

        public TrueTimeException(String message) {
            super(message);
        }

        public TrueTimeException(Exception e) {
            super(e);
        }
    }

    public TrueTime() {
        deviceCachedTime = new AtomicLong();
        ntpCachedTime = new AtomicLong(0);
        // Set defaults values
        maxRootDelay = 100;
        maxRootDispersion = 100;
        maxResponseDelay = 750;
        timeoutMillis = 30 * 1000;
        ntpHost = "time.google.com";
    }

    /**
     * Method to return {@link #instance}
     * This method will initialise the object if it's null.
     */
    public static TrueTime getInstance() {
        if (instance == null) {
            instance = new TrueTime();
        }
        return instance;
    }

    /*
    * Method that does the actual request to given NTP host server to retrieve SNTP time as UTC.
    */
    public static synchronized long[] requestTime(String ntpHost, float rootDelayMax, float rootDispersionMax, int serverResponseDelayMax, int timeoutMillis)
    {
        // Static synchronized, so only one request runs at a time across all instances. Every
        // rejected reply throws, and the socket is closed in every case.
        DatagramSocket socket = null;
        long[] timestamps;
        try
        {
            // 48 bytes is the NTP header without extensions; the same buffer carries the request
            // and then the reply, and a longer reply is cut to 48 bytes.
            byte[] buffer = new byte[48];
            // The host may name a port ("host:port"); NTP's own port 123 otherwise.
            int port = 123;
            final int colon = ntpHost.lastIndexOf(':');
            if (colon > 0 && ntpHost.indexOf(':') == colon) {
                port = Integer.parseInt(ntpHost.substring(colon + 1));
                ntpHost = ntpHost.substring(0, colon);
            }
            InetAddress address = InetAddress.getByName(ntpHost);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
            writeRequestHeader(buffer);
            // The wall-clock time goes into the packet; the monotonic reading measures the round
            // trip without being affected by wall-clock changes.
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();

            writeTimestamp(buffer, requestTicks);
            TrafficStats.setThreadStatsTag(1000);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMillis);
            socket.send(packet);
            // Layout: 0 originate, 1 server receive, 2 server transmit, 3 local receive, 4 raw
            // root delay, 5 raw root dispersion, 6 stratum, 7 elapsedRealtime at receive.
            timestamps = new long[8];
            DatagramPacket dgPacket = new DatagramPacket(buffer, buffer.length);
            socket.receive(dgPacket);
            timestamps[7] = SystemClock.elapsedRealtime();
            // Offsets 24, 32 and 40 hold the originate, receive and transmit timestamps; originate
            // echoes what writeTimestamp wrote at 40.
            long originateTime = readTimestamp(buffer, 6 * 4);
            long receiveTime = readTimestamp(buffer, 8 * 4);
            long transmitTime = readTimestamp(buffer, 10 * 4);
            // Send time plus the measured round trip, e.g. 1000 + 20 = 1020 ms.
            long responseTicks = requestTicks + (timestamps[7] - requestTime);
            timestamps[0] = originateTime;
            timestamps[1] = receiveTime;
            timestamps[2] = transmitTime;
            timestamps[3] = responseTicks;
            // Offsets 4 and 8 hold 16.16 fixed-point seconds.
            timestamps[4] = readUnsignedInt(buffer, 4);
            timestamps[5] = readUnsignedInt(buffer, 8);
            if (fixedPointToMillis(timestamps[4]) > (double)rootDelayMax)
                throw new TrueTimeException("Invalid response from NTP server: root_delay");

            if (fixedPointToMillis(timestamps[5]) > (double)rootDispersionMax)
                throw new TrueTimeException("Invalid response from NTP server: root_dispersion");

            // The low three bits are the mode: 4 is server and 5 is broadcast.
            int mode = buffer[0] & 7;
            // Stratum byte; only 1 to 15 is accepted.
            timestamps[6] = (buffer[1] & 0xff);
            if(mode != 4 && mode != 5) {
                throw new TrueTimeException("Untrusted mode value for TrueTime: " + mode);
            } else if(timestamps[6] > 0 && timestamps[6] <= 15) {
                // The top two bits are the leap indicator; 3 means the server clock is
                // unsynchronized.
                int mLI = buffer[0] >> 6 & 3;
                if(mLI == 3) {
                    throw new TrueTimeException("Unsynchronized server responded for TrueTime");
                } else if((double)Math.abs(responseTicks - originateTime - (transmitTime - receiveTime)) >= (double)serverResponseDelayMax) {
                    throw new TrueTimeException("server_response_delay too large for comfort");
                } else
                {
                    long diff = Math.abs(originateTime - System.currentTimeMillis());
                    if(diff >= 10 * 1000) {
                        throw new TrueTimeException("Request was sent more than 10 seconds back " + diff);
                    }
                }
            } else {
                throw new TrueTimeException("Untrusted stratum value for TrueTime: " + timestamps[6]);
            }
        }
        catch (IOException e)
        {
            throw new TrueTimeException(e);
        } finally {
            if(socket != null)
                socket.close();
        }

        return timestamps;
    }

    public static void writeRequestHeader(byte[] buffer) {
        // 0x1b sets leap indicator 0, version 3 and mode 3 (client); every other byte stays zero.
        buffer[0] =  0x1b;
    }

    public static int unsignedByte(byte b) {
        return (b & 0xff);
    }

    /*
    * Reads unsigned int in big-endian format.
    */
    public static long readUnsignedInt(byte[] bytes, int offset) {
        byte b0 = bytes[offset];
        byte b1 = bytes[offset + 1];
        byte b2 = bytes[offset + 2];
        byte b3 = bytes[offset + 3];

        // Each byte is masked to 0-255 before shifting, so values above Integer.MAX_VALUE stay
        // positive.
        return ((long) (unsignedByte(b0)) << 24) +
                ((long) (unsignedByte(b1)) << 16) +
                ((long) (unsignedByte(b2)) << 8) +
                ((long) unsignedByte(b3));
    }

    /*
        * Reads the NTP time stamp at the given offset in the buffer and returns
        * it as a system time (milliseconds since January 1, 1970).
        */
    public static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // 2208988800 shifts seconds from the 1900 base to 1970; a fraction of 0x80000000 gives 500
        // ms.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000) / 0x100000000L);
    }

    /*
       * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp
       * at the given offset in the buffer.
       */
    public static void writeTimestamp(byte[] buffer, long time) {
        // e.g. 1500 ms gives 1 s, 500 ms and a fraction of 0x80000000.
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;

        // write seconds in big endian format
        buffer[40] = (byte)(seconds >> 24);
        buffer[41] = (byte)(seconds >> 16);
        buffer[42] = (byte)(seconds >> 8);
        buffer[43] = (byte)(seconds >> 0);

        // Only the top three bytes of the 32-bit fraction are written.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // write fraction in big endian format
        buffer[44] = (byte)(fraction >> 24);
        buffer[45] = (byte)(fraction >> 16);
        buffer[46] = (byte)(fraction >> 8);

        // low order byte is random data
        buffer[47] = (byte)(Math.random() * 255.0);
    }

    // Converts a 16.16 fixed-point value in seconds to milliseconds.
    public static double fixedPointToMillis(long fixedPointNumber) {
        // 65536 units per second over 1000 ms, e.g. 65536 gives 1000 ms.
        return fixedPointNumber / 65.536;
    }

    /*
    * SNTP Time Calculation
    * ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2
 * */
    public static long calculateOffset(final long[] timestamps)
    {
        // e.g. 1000, 1600, 1610, 1020 gives (600 + 590) / 2 = 595 ms.
        return (
                (
                        (timestamps[1] - timestamps[0]) +
                                (timestamps[2] - timestamps[3])
                ) / 2
        );
    }

    /**
     * Get {@link #deviceCachedTime} if already set, otherwise throw exception to make sure the cache is initialised.
     */
    public final long getDeviceCachedTime() {
        // Needs the NTP cache as well; a zero device time also throws.
        if (isInitialized()) {
            long cachedDeviceTicks = deviceCachedTime.get();
            if (cachedDeviceTicks != 0) {
                return cachedDeviceTicks;
            } else {
                throw new TrueTimeException("Expected device time from last boot to be cached. Couldn't find it.");
            }
        } else {
            throw new TrueTimeException("Expected device time from last boot to be cached. Couldn't find it.");
        }
    }

    /**
     * Get {@link #ntpCachedTime} if already set, otherwise throw exception to make sure the cache is initialised.
     */
    public final long getNtpCachedTime() {
        long cachedEpoch = ntpCachedTime.get();
        if (cachedEpoch != 0) {
            return cachedEpoch;
        } else {
            throw new TrueTimeException("Expected SNTP time from last boot to be cached. Couldn't find it.");
        }
    }

    /**
     * Connect to given NTP server, query SNTP time via NTP protocol and cache the values returned.
     *
     * @return this {@link TrueTime} instance
     */
    public TrueTime init2() {

        // Once the cache is set, no new request is made, so later setting changes are ignored.
        if (isInitialized()) {
            return this;
        }

        // Rejects a null host as well as an empty one.
        if (TextUtils.isEmpty(ntpHost)) {
            throw new TrueTimeException("Empty NTP host server. Please specify one");
        }

        long[] timestamps = requestTime(ntpHost, maxRootDelay, maxRootDispersion, maxResponseDelay, timeoutMillis);
        long ntpTimeFromLastBoot = calculateOffset(timestamps);
        long deviceTimeFromLastBoot = timestamps[3];
        // Local receive time plus offset, e.g. 1020 + 595 = 1615.
        ntpCachedTime.set(deviceTimeFromLastBoot + ntpTimeFromLastBoot);
        deviceCachedTime.set(timestamps[7]);
        return this;
    }

    public boolean isInitialized() {
        // A cached value of exactly zero reads as not initialized.
        return ntpCachedTime.get() != 0;
    }

    /**
     * SNTP Time Calculation:
     * {@link #ntpCachedTime} + elapsed device realtime since {@link #deviceCachedTime}.
     *
     * @return SNTP as UTC
     * @throws TrueTimeException if cache is not yet initialised.
     */
    public Date now() {
        if (isInitialized()) {
            long cachedSntpTime = getNtpCachedTime();
            long cachedDeviceUptime = getDeviceCachedTime();
            long currentDeviceUptime = SystemClock.elapsedRealtime();
            // e.g. 1615 cached, reply at uptime 5000, now 8000: 4615. elapsedRealtime keeps
            // counting through deep sleep.
            long responseTime = cachedSntpTime + (currentDeviceUptime - cachedDeviceUptime);
            return new Date(responseTime);
        } else {
            throw new TrueTimeException("You need to call init() on TrueTime at least once.");
        }
    }

    /**
     * {@link #ntpHost}
     *
     * @param ntpHost NTP host server
     * @return this {@link TrueTime} instance
     */
    public synchronized TrueTime setNtpHost(String ntpHost) {
        // Used only by an init2 call made before the cache is set.
        this.ntpHost = ntpHost;
        return this;
    }
}
