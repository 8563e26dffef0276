/*
 * Defines protobuf message and enum types for tunnel configuration on the ProtoMessage/ProtoEnum
 * runtime. TunnelSettings holds lists of Backend and AntiHijackItem messages alongside scalar
 * fields and uses the NetworkReachability enum; SeverityLevel is a separate enum. Each message
 * tracks which fields were set in a private int bit mask, and every setter, adder and clearer
 * calls onModify before changing state. Data comes in through mergeFrom, which reads tags from a
 * ProtoReader and sends each to a setter or adder, and goes out through writeTo, whose byte count
 * getSerializedSize predicts field by field. isInitialized checks the required fields, and
 * TunnelSettings also checks each nested message.
 */
package com.alberio.apm.core.jni;

import com.alberio.apm.proto.ProtoEnum;
import com.alberio.apm.proto.ProtoMessage;
import com.alberio.apm.proto.ProtoReader;
import com.alberio.apm.proto.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

// Protobuf message and enum definitions of the tunnel configuration.
public final class AccPbcConfig {
  /**
   * Only holds nested types; the private constructor keeps the outer class from being
   * instantiated.
   */
  private AccPbcConfig() {}
  private static void init() {
  }

  // Severity levels.
  public static final class SeverityLevel extends ProtoEnum {
    /**
     * Maps a wire number to its shared constant, so results can be compared with ==. Any number
     * other than 0 through 4 throws IllegalArgumentException with the number as its message; for
     * example, valueOf(7) throws with message "7".
     */
    public static SeverityLevel valueOf(int value) {
      switch (value) {
        case INFO_VALUE: return INFO;
        case NOTICE_VALUE: return NOTICE;
        case WARN_VALUE: return WARN;
        case ERROR_VALUE: return ERROR;
        case FATAL_VALUE: return FATAL;
        default: throw new IllegalArgumentException(Integer.toString(value));
      }
    }

    /**
     * Returns the internal array itself, not a copy, in wire-number order from INFO to FATAL, so
     * writing into it changes what later callers see.
     */
    public static SeverityLevel[] values() {
      return _VALUES;
    }

    /**
     * Each wire number has one singleton built once. The int constants can be case labels in
     * valueOf because they are compile-time constants.
     */
    public static final int INFO_VALUE = 0;
    public static final SeverityLevel INFO = new SeverityLevel(INFO_VALUE, "INFO");

    public static final int NOTICE_VALUE = 1;
    public static final SeverityLevel NOTICE = new SeverityLevel(NOTICE_VALUE, "NOTICE");

    public static final int WARN_VALUE = 2;
    public static final SeverityLevel WARN = new SeverityLevel(WARN_VALUE, "WARN");

    public static final int ERROR_VALUE = 3;
    public static final SeverityLevel ERROR = new SeverityLevel(ERROR_VALUE, "ERROR");

    public static final int FATAL_VALUE = 4;
    public static final SeverityLevel FATAL = new SeverityLevel(FATAL_VALUE, "FATAL");


    /**
     * Must stay below the constants. Static initializers run in text order, so declaring this
     * array first would fill it with nulls.
     */
    private static SeverityLevel[] _VALUES = {
      INFO, NOTICE, WARN, ERROR, FATAL,
    };

    private SeverityLevel(int id, String value) { super(id, value); }

    /**
     * Lets the ProtoEnum base turn a number back into a constant. It delegates to valueOf, so
     * unknown numbers throw the same way.
     */
    @Override
    public final ProtoEnum getEnum(int id) {
      return valueOf(id);
    }
  }

  // Protobuf type mato.mtunnel.Setting
  public static final class TunnelSettings extends
      ProtoMessage {
    /**
     * The public constructor passes the full protobuf type name to ProtoMessage. The private
     * boolean constructor only builds the shared default instance and does not pass that name.
     */
    public TunnelSettings() { super("mato.mtunnel.Setting"); }
    private TunnelSettings(boolean noInit) {}

    /**
     * Shared default instance, built with the private constructor; the class's static block
     * assigns its network type again.
     */
    private static final TunnelSettings defaultInstance = new TunnelSettings(true);
    private static TunnelSettings getDefaultInstance() {
      return defaultInstance;
    }

    private static TunnelSettings getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Repeated field 1, holding Backend objects in wire order. It has no presence bit; whether it
     * is present is just whether it is empty.
     */
    private Vector backends = new Vector();
    private int getBackendsCount() {
      return backends.size();
    }
    /**
     * Casts the stored element. Vector.elementAt throws ArrayIndexOutOfBoundsException for an
     * index outside 0 to size-1.
     */
    private Backend getBackend(int index) {
      return (Backend) backends.elementAt(index);
    }
    /**
     * onModify runs before the null check, so a null value still triggers it, but the call then
     * throws and leaves the list unchanged.
     */
    private void setBackend(int index, Backend value) {
      onModify();
      if (value == null) {
        throw new NullPointerException();
      }
      backends.setElementAt(value, index);
    }
    /**
     * Appends at the end. mergeFrom calls this for every field-1 record it reads, so repeated
     * records add up rather than replace each other.
     */
    public final void addBackend(Backend value) {
      onModify();
      backends.addElement(value);
    }
    /**
     * Exchanges two positions through a temporary; swapping an index with itself leaves the list
     * as it was.
     */
    private void swapBackends(int i, int j) {
      onModify();
      Object tmp = backends.elementAt(i);
      backends.setElementAt(backends.elementAt(j), i);
      backends.setElementAt(tmp, j);
    }
    /**
     * Does nothing on an empty list instead of throwing.
     */
    private void removeLastBackend() {
      onModify();
      if (backends.size() > 0) {
        backends.removeElementAt(backends.size() - 1);
      }
    }
    private void clearBackends() {
      onModify();
      backends.removeAllElements();
    }
    private Enumeration backendsElements() {
      return backends.elements();
    }

    private String name = "";
    /**
     * Presence bits for this message: 0x2 name, 0x4 label, 0x8 network type, 0x10 weight, 0x20
     * ratio, 0x40 timeout, 0x80 retries, 0x100 port, 0x200 priority, 0x800 description. The two
     * repeated fields use no bit.
     */
    private boolean hasName() {
      return (flags & 0x00000002) == 0x00000002;
    }
    private String getName() {
      return name;
    }
    /**
     * Sets the value and its presence bit together, so even "" counts as set; hasName, writeTo and
     * isInitialized then include the field.
     */
    public final void setName(String value) {
      onModify();
      flags |= 0x00000002;
      name = value;
    }
    /**
     * Clearing drops the presence bit and restores the default, so writeTo leaves the field out
     * and isInitialized returns false again.
     */
    private void clearName() {
      onModify();
      flags = flags & ~0x00000002;
      name = "";
    }

    private String label = "";
    private boolean hasLabel() {
      return (flags & 0x00000004) == 0x00000004;
    }
    private String getLabel() {
      return label;
    }
    public final void setLabel(String value) {
      onModify();
      flags |= 0x00000004;
      label = value;
    }
    private void clearLabel() {
      onModify();
      flags = flags & ~0x00000004;
      label = "";
    }

    /**
     * Defaults to REACHABLE_UNKNOWN (-1), not the zero-valued NOT_REACHABLE.
     */
    private NetworkReachability networkType = NetworkReachability.REACHABLE_UNKNOWN;
    private boolean hasNetworkType() {
      return (flags & 0x00000008) == 0x00000008;
    }
    private NetworkReachability getNetworkType() {
      return networkType;
    }
    /**
     * Throws NullPointerException after onModify but before touching the bit, so a failed call
     * leaves both the field and its flag unchanged.
     */
    public final void setNetworkType(NetworkReachability value) {
      onModify();
      if (value == null) {
        throw new NullPointerException();
      }
      flags |= 0x00000008;
      networkType = value;
    }
    private void clearNetworkType() {
      onModify();
      flags = flags & ~0x00000008;
      networkType = NetworkReachability.REACHABLE_UNKNOWN;
    }

    /**
     * Doubles travel on the wire as 8 raw little-endian bytes; mergeFrom decodes them and
     * getSerializedSize counts them as a fixed 8.
     */
    private double weight = 0;
    private boolean hasWeight() {
      return (flags & 0x00000010) == 0x00000010;
    }
    private double getWeight() {
      return weight;
    }
    public final void setWeight(double value) {
      onModify();
      flags |= 0x00000010;
      weight = value;
    }
    private void clearWeight() {
      onModify();
      flags = flags & ~0x00000010;
      weight = 0;
    }

    private double ratio = 0;
    private boolean hasRatio() {
      return (flags & 0x00000020) == 0x00000020;
    }
    private double getRatio() {
      return ratio;
    }
    public final void setRatio(double value) {
      onModify();
      flags |= 0x00000020;
      ratio = value;
    }
    private void clearRatio() {
      onModify();
      flags = flags & ~0x00000020;
      ratio = 0;
    }

    private int timeout = 0;
    private boolean hasTimeout() {
      return (flags & 0x00000040) == 0x00000040;
    }
    private int getTimeout() {
      return timeout;
    }
    public final void setTimeout(int value) {
      onModify();
      flags |= 0x00000040;
      timeout = value;
    }
    private void clearTimeout() {
      onModify();
      flags = flags & ~0x00000040;
      timeout = 0;
    }

    private int retries = 0;
    private boolean hasRetries() {
      return (flags & 0x00000080) == 0x00000080;
    }
    private int getRetries() {
      return retries;
    }
    public final void setRetries(int value) {
      onModify();
      flags |= 0x00000080;
      retries = value;
    }
    private void clearRetries() {
      onModify();
      flags = flags & ~0x00000080;
      retries = 0;
    }

    private int port = 0;
    private boolean hasPort() {
      return (flags & 0x00000100) == 0x00000100;
    }
    private int getPort() {
      return port;
    }
    public final void setPort(int value) {
      onModify();
      flags |= 0x00000100;
      port = value;
    }
    private void clearPort() {
      onModify();
      flags = flags & ~0x00000100;
      port = 0;
    }

    private int priority = 0;
    private boolean hasPriority() {
      return (flags & 0x00000200) == 0x00000200;
    }
    private int getPriority() {
      return priority;
    }
    public final void setPriority(int value) {
      onModify();
      flags |= 0x00000200;
      priority = value;
    }
    private void clearPriority() {
      onModify();
      flags = flags & ~0x00000200;
      priority = 0;
    }

    /**
     * Repeated field 11, holding AntiHijackItem objects; it follows the same list rules as
     * backends and also has no presence bit.
     */
    private Vector antiHijackItems = new Vector();
    private int getAntiHijackItemsCount() {
      return antiHijackItems.size();
    }
    private AntiHijackItem getAntiHijackItem(int index) {
      return (AntiHijackItem) antiHijackItems.elementAt(index);
    }
    private void setAntiHijackItem(int index, AntiHijackItem value) {
      onModify();
      if (value == null) {
        throw new NullPointerException();
      }
      antiHijackItems.setElementAt(value, index);
    }
    public final void addAntiHijackItem(AntiHijackItem value) {
      onModify();
      antiHijackItems.addElement(value);
    }
    private void swapAntiHijackItems(int i, int j) {
      onModify();
      Object tmp = antiHijackItems.elementAt(i);
      antiHijackItems.setElementAt(antiHijackItems.elementAt(j), i);
      antiHijackItems.setElementAt(tmp, j);
    }
    private void removeLastAntiHijackItem() {
      onModify();
      if (antiHijackItems.size() > 0) {
        antiHijackItems.removeElementAt(antiHijackItems.size() - 1);
      }
    }
    private void clearAntiHijackItems() {
      onModify();
      antiHijackItems.removeAllElements();
    }
    private Enumeration antiHijackItemsElements() {
      return antiHijackItems.elements();
    }

    private String description = "";
    private boolean hasDescription() {
      return (flags & 0x00000800) == 0x00000800;
    }
    private String getDescription() {
      return description;
    }
    public final void setDescription(String value) {
      onModify();
      flags |= 0x00000800;
      description = value;
    }
    private void clearDescription() {
      onModify();
      flags = flags & ~0x00000800;
      description = "";
    }

    /**
     * Resets only the network type to its default; the other fields keep the values from their
     * declarations.
     */
    private void initFields() {
      networkType = NetworkReachability.REACHABLE_UNKNOWN;
    }

    /**
     * Every scalar field must have been set, even one set to its default value. Then each nested
     * Backend and AntiHijackItem is checked in turn. The first failure returns false, and an empty
     * list counts as initialized.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasName()) return false;
      if (!hasLabel()) return false;
      if (!hasNetworkType()) return false;
      if (!hasWeight()) return false;
      if (!hasRatio()) return false;
      if (!hasTimeout()) return false;
      if (!hasRetries()) return false;
      if (!hasPort()) return false;
      if (!hasPriority()) return false;
      if (!hasDescription()) return false;
      for (int i = 0; i < getBackendsCount(); i++) {
        if (!getBackend(i)
            .isInitialized()) return false;
      }
      for (int i = 0; i < getAntiHijackItemsCount(); i++) {
        if (!getAntiHijackItem(i)
            .isInitialized()) return false;
      }
      return true;
    }

    @Override
    public final boolean equals(Object _o) {
      if (this == _o) { return true; }
      if (!(_o instanceof TunnelSettings)) { return false; }
      TunnelSettings _other = (TunnelSettings) _o;
      // Lists must match in size and then element by element in order, so the same backends in a
      // different order are not equal.
      if (backends.size() != _other.backends.size()) {
        return false;
      }
      for (int i = 0; i < backends.size(); i++) {
        if (!backends.elementAt(i).equals(_other.backends.elementAt(i))) return false;
      }
      if (!name.equals(_other.name)) { return false; }
      if (!label.equals(_other.label)) { return false; }
      // Enum constants come only from the private constructor's singletons, so comparing by
      // identity is enough.
      if (networkType != _other.networkType) { return false; }
      // Uses != on doubles, so by Java rules NaN never matches NaN here, while 0.0 and -0.0
      // compare equal.
      if (((weight != _other.weight))) { return false; }
      if (((ratio != _other.ratio))) { return false; }
      if (((timeout != _other.timeout))) { return false; }
      if (((retries != _other.retries))) { return false; }
      if (((port != _other.port))) { return false; }
      if (((priority != _other.priority))) { return false; }
      if (antiHijackItems.size() != _other.antiHijackItems.size()) {
        return false;
      }
      for (int i = 0; i < antiHijackItems.size(); i++) {
        if (!antiHijackItems.elementAt(i).equals(_other.antiHijackItems.elementAt(i))) return false;
      }
      if (!description.equals(_other.description)) { return false; }
      return true;
    }

    @Override
    public final int hashCode() {
      // Starts from the class name's hash and adds weighted terms. Each list adds 17 times every
      // element's hash, so element order does not change the result. Scalars count only when their
      // presence bit is set.
      int hash = 41 * getClass().getName().hashCode();
      for (int i = 0; i < backends.size(); i++) {
        hash += 17 * backends.elementAt(i).hashCode();
      }
      if (hasName()) {
        hash += 31 * name.hashCode();
      }
      if (hasLabel()) {
        hash += 31 * label.hashCode();
      }
      if (hasNetworkType()) {
        hash += 37 * networkType.hashCode();
      }
      if (hasWeight()) {
        // The double is added in floating point and the sum is cut back to int; for example, hash
        // 100 with weight 1.5 gives (int) 149.5 = 149.
        hash = (int) (hash + 33.0 * weight);
      }
      if (hasRatio()) {
        hash = (int) (hash + 33.0 * ratio);
      }
      if (hasTimeout()) {
        hash += 33 * timeout;
      }
      if (hasRetries()) {
        hash += 33 * retries;
      }
      if (hasPort()) {
        hash += 33 * port;
      }
      if (hasPriority()) {
        hash += 33 * priority;
      }
      for (int i = 0; i < antiHijackItems.size(); i++) {
        hash += 17 * antiHijackItems.elementAt(i).hashCode();
      }
      if (hasDescription()) {
        hash += 31 * description.hashCode();
      }
      return hash;
    }

    /**
     * Builds a fresh message and merges the reader's whole input into it.
     */
    private static TunnelSettings parseFrom(ProtoReader _input)
        throws IOException {
      TunnelSettings result = new TunnelSettings();
      result.mergeFrom(_input);
      return result;
    }

    /**
     * Same as the reader form, but first wraps the stream in a ProtoReader.newInstance.
     */
    private static TunnelSettings parseFrom(InputStream _input)
        throws IOException {
      ProtoReader reader = ProtoReader.newInstance(_input);
      TunnelSettings result = new TunnelSettings();
      result.mergeFrom(reader);
      return result;
    }

    @Override
    public final void writeTo(ProtoWriter _output)
        throws IOException {
      // Fields are written in field-number order and unset scalars are skipped. Each list element
      // becomes its own tagged field-1 or field-11 record.
      for (int _i = 0; _i < getBackendsCount(); _i++) {
        _output.writeMessage(1, getBackend(_i));
      }
      if (hasName()) {
        _output.writeString(2, name);
      }
      if (hasLabel()) {
        _output.writeString(3, label);
      }
      if (hasNetworkType()) {
        // Writes the tag with wire type 0 and then the enum's number as a raw int32, which
        // mergeFrom case 32 reads back with readInt32.
        int value = networkType.getValue();
        _output.writeTag(4, 0);
        _output.writeInt32NoTag(value);
      }
      if (hasWeight()) {
        _output.writeDouble(5, weight);
      }
      if (hasRatio()) {
        _output.writeDouble(6, ratio);
      }
      if (hasTimeout()) {
        _output.writeInt32(7, timeout);
      }
      if (hasRetries()) {
        _output.writeInt32(8, retries);
      }
      if (hasPort()) {
        _output.writeInt32(9, port);
      }
      if (hasPriority()) {
        _output.writeInt32(10, priority);
      }
      for (int _i = 0; _i < getAntiHijackItemsCount(); _i++) {
        _output.writeMessage(11, getAntiHijackItem(_i));
      }
      if (hasDescription()) {
        _output.writeString(12, description);
      }
    }

    @Override
    public final int getSerializedSize() {
      // Each term matches one write in writeTo, so the two methods must change together. A double
      // costs its tag plus 8 fixed bytes.
      int _size = 0;
      for (int _i = 0; _i < getBackendsCount(); _i++) {
        _size += ProtoWriter.computeMessageSize(1, getBackend(_i));
      }
      if (hasName()) {
        _size += ProtoWriter.computeStringSize(2, name);
      }
      if (hasLabel()) {
        _size += ProtoWriter.computeStringSize(3, label);
      }
      if (hasNetworkType()) {
        _size += ProtoWriter.computeTagSize(4) + ProtoWriter.computeInt32SizeNoTag(
            networkType.getValue());
      }
      if (hasWeight()) {
        _size += ProtoWriter.computeTagSize(5) + 8;
      }
      if (hasRatio()) {
        _size += ProtoWriter.computeTagSize(6) + 8;
      }
      if (hasTimeout()) {
        _size += ProtoWriter.computeInt32Size(7, timeout);
      }
      if (hasRetries()) {
        _size += ProtoWriter.computeInt32Size(8, retries);
      }
      if (hasPort()) {
        _size += ProtoWriter.computeInt32Size(9, port);
      }
      if (hasPriority()) {
        _size += ProtoWriter.computeInt32Size(10, priority);
      }
      for (int _i = 0; _i < getAntiHijackItemsCount(); _i++) {
        _size += ProtoWriter.computeMessageSize(11, getAntiHijackItem(_i));
      }
      if (hasDescription()) {
        _size += ProtoWriter.computeStringSize(12, description);
      }
      return _size;
    }

    @Override
    public final ProtoMessage newInstance() {
      // Returns a new empty message, not the shared default instance.
      return new TunnelSettings();
    }

    // Each tag is (field number << 3) | wire type.
    @Override
    public final void mergeFrom(
        ProtoReader _input)
        throws IOException {
      // Reads until tag 0 marks the end. Scalar fields overwrite earlier values, so the last
      // occurrence wins; list fields append.
      onModify();
      while (true) {
        int _tag = _input.readTag();
        switch (_tag) {
          case 0:
            return;
          default: {
            // Unknown tags go to skipField. When it returns false, the merge stops there and keeps
            // whatever was read before.
            if (!_input.skipField(_tag)) {
              return;
            }
            break;
          }
          // 10 = field 1 with wire type 2 (1 << 3 | 2). The length-delimited Backend is read into
          // a fresh object, then appended.
          case 10: {
            Backend _v =
              new Backend();
            _input.readMessage(_v);
            addBackend(_v);
            break;
          }
          // 18 and 26 are fields 2 and 3 as length-delimited strings.
          case 18: {
            setName(_input.readString());
            break;
          }
          case 26: {
            setLabel(_input.readString());
            break;
          }
          // Tag 32 is field 4 as a varint (4 << 3 | 0 = 32). valueOf throws
          // IllegalArgumentException for any number outside -1 to 5, and such a number is
          // skipped so the rest of the merge continues.
          case 32: {
            int _raw = _input.readInt32();
            NetworkReachability _tmp;
            try {
              _tmp = NetworkReachability.valueOf(_raw);
            } catch (IllegalArgumentException e) {
              _tmp = null;
            }
            if (_tmp != null) {
              setNetworkType(_tmp);
            }
            break;
          }
          // 41 = field 5 with wire type 1 (5 << 3 | 1): eight little-endian bytes reinterpreted as
          // a double. 49 is field 6 read the same way.
          case 41: {
            setWeight(Double.longBitsToDouble(_input.readRawLittleEndian64()));
            break;
          }
          case 49: {
            setRatio(Double.longBitsToDouble(_input.readRawLittleEndian64()));
            break;
          }
          // 56, 64, 72 and 80 are fields 7 through 10 as varints (for example, 7 << 3 | 0 = 56).
          case 56: {
            setTimeout(_input.readInt32());
            break;
          }
          case 64: {
            setRetries(_input.readInt32());
            break;
          }
          case 72: {
            setPort(_input.readInt32());
            break;
          }
          case 80: {
            setPriority(_input.readInt32());
            break;
          }
          // 90 = field 11, length-delimited (11 << 3 | 2). Each record becomes a new
          // AntiHijackItem appended to the list.
          case 90: {
            AntiHijackItem _v =
              new AntiHijackItem();
            _input.readMessage(_v);
            addAntiHijackItem(_v);
            break;
          }
          // 98 = field 12, length-delimited (12 << 3 | 2).
          case 98: {
            setDescription(_input.readString());
            break;
          }
        }
      }
    }

    static {
      // Static initializers run in text order, so this runs after defaultInstance exists and sets
      // the default's network type on it.
      defaultInstance.networkType = NetworkReachability.REACHABLE_UNKNOWN;
    }

    // Bit mask of the fields that have been set
    private int flags;
  }

  // Protobuf type mato.mtunnel.AntiHijackItem
  public static final class AntiHijackItem extends
      ProtoMessage {
    /**
     * Like TunnelSettings, the public constructor passes the type name, and the private one builds
     * only the shared default.
     */
    public AntiHijackItem() { super("mato.mtunnel.AntiHijackItem"); }
    private AntiHijackItem(boolean noInit) {}

    private static final AntiHijackItem defaultInstance = new AntiHijackItem(true);
    private static AntiHijackItem getDefaultInstance() {
      return defaultInstance;
    }

    private static AntiHijackItem getDefaultInstanceForType() {
      return defaultInstance;
    }

    private String host = "";
    /**
     * Presence bits: 0x1 host and 0x4 enabled. The repeated ips field uses no bit.
     */
    private boolean hasHost() {
      return (flags & 0x00000001) == 0x00000001;
    }
    private String getHost() {
      return host;
    }
    public final void setHost(String value) {
      onModify();
      flags |= 0x00000001;
      host = value;
    }
    private void clearHost() {
      onModify();
      flags = flags & ~0x00000001;
      host = "";
    }

    /**
     * Repeated field 2, kept as an array plus a count. Only the first ipCount slots are live, and
     * the array can be longer than ipCount after removals.
     */
    private String[] ips = {};
    private int ipCount;
    private int getIpsCount() {
      return ipCount;
    }
    private String getIp(int index) {
      return ips[index];
    }
    // Grows the array to the given length when it is not longer already
    private void ensureIpCapacity(int index) {
      // Copies only the ipCount live entries. For example, with 2 live entries in a 2-slot array,
      // ensureIpCapacity(3) allocates 3 slots and copies 2.
      if (index >= ips.length) {
        String[] newArray = new String[index];
        System.arraycopy(ips, 0, newArray, 0, ipCount);
        ips = newArray;
      }
    }
    private void setIp(int index, String value) {
      onModify();
      ips[index] = value;
    }
    /**
     * Grows the array to exactly count + 1 slots before storing. Starting empty, the first add
     * allocates 1 slot and the second allocates 2, copying the earlier entry each time.
     */
    public final void addIp(String value) {
      onModify();
      int i = ipCount;
      int j = ipCount + 1;
      ensureIpCapacity(j);
      ips[i] = value;
      ipCount = j;
    }
    private void swapIps(int i, int j) {
      onModify();
      String tmp = ips[i];
      ips[i] = ips[j];
      ips[j] = tmp;
    }
    /**
     * Blanks the freed slot with "" and lowers the count but keeps the array length; on an empty
     * list it does nothing.
     */
    private void removeLastIp() {
      onModify();
      if (ipCount > 0) {
        ips[--ipCount] = "";
      }
    }
    private void clearIps() {
      onModify();
      // Walks down from the last live slot, blanking each one and lowering ipCount as it goes, so
      // the count ends at 0 while the array keeps its length.
      for (int i = ipCount - 1; i >= 0; i--) {
        ips[i] = "";
        ipCount = i;
      }
    }

    private boolean enabled = false;
    private boolean hasEnabled() {
      return (flags & 0x00000004) == 0x00000004;
    }
    private boolean getEnabled() {
      return enabled;
    }
    public final void setEnabled(boolean value) {
      onModify();
      flags |= 0x00000004;
      enabled = value;
    }
    private void clearEnabled() {
      onModify();
      flags = flags & ~0x00000004;
      enabled = false;
    }

    private static void init() { }

    /**
     * Requires host and enabled; the ips list may be empty.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasHost()) return false;
      if (!hasEnabled()) return false;
      return true;
    }

    @Override
    public final boolean equals(Object _o) {
      if (this == _o) { return true; }
      if (!(_o instanceof AntiHijackItem)) { return false; }
      AntiHijackItem _other = (AntiHijackItem) _o;
      if (!host.equals(_other.host)) { return false; }
      // Compares host, then the backing arrays slot by slot over their full length, then enabled.
      if (ips.length != _other.ips.length) {
        return false;
      }
      for (int i = 0; i < ips.length; i++) {
        if (!ips[i].equals(_other.ips[i])) return false;
      }
      if (((enabled != _other.enabled))) { return false; }
      return true;
    }

    @Override
    public final int hashCode() {
      int hash = 41 * getClass().getName().hashCode();
      if (hasHost()) {
        hash += 31 * host.hashCode();
      }
      // Each slot of the backing array adds 19 times its hash, so the order of ips does not affect
      // the sum.
      for (int i = 0; i < ips.length; i++) {
        hash += 19 * ips[i].hashCode();
      }
      if (hasEnabled()) {
        hash += 33 * (enabled ? 1 : 0);
      }
      return hash;
    }

    private static AntiHijackItem parseFrom(ProtoReader _input)
        throws IOException {
      AntiHijackItem result = new AntiHijackItem();
      result.mergeFrom(_input);
      return result;
    }

    private static AntiHijackItem parseFrom(InputStream _input)
        throws IOException {
      ProtoReader reader = ProtoReader.newInstance(_input);
      AntiHijackItem result = new AntiHijackItem();
      result.mergeFrom(reader);
      return result;
    }

    @Override
    public final void writeTo(ProtoWriter _output)
        throws IOException {
      if (hasHost()) {
        _output.writeString(1, host);
      }
      // Each live ip is written as its own field-2 string record, in the order added.
      for (int _i = 0; _i < ipCount; _i++) {
        _output.writeString(2, ips[_i]);
      }
      if (hasEnabled()) {
        _output.writeBool(3, enabled);
      }
    }

    @Override
    public final int getSerializedSize() {
      int _size = 0;
      if (hasHost()) {
        _size += ProtoWriter.computeStringSize(1, host);
      }
      {
        // Field 2's tag (2 << 3 | 2 = 18) fits in one byte, so one byte per ip is added on top of
        // each string's untagged size. For example, three ips add 3 tag bytes.
        int _dataSize = 0;
        for (int _i = 0; _i < ipCount; _i++) {
          _dataSize += ProtoWriter.computeStringSizeNoTag(ips[_i]);
        }
        _size += _dataSize;
        _size += 1 * ipCount;
      }
      if (hasEnabled()) {
        // A bool costs its tag plus one byte.
        _size += ProtoWriter.computeTagSize(3) + 1;
      }
      return _size;
    }

    @Override
    public final ProtoMessage newInstance() {
      return new AntiHijackItem();
    }

    @Override
    public final void mergeFrom(
        ProtoReader _input)
        throws IOException {
      onModify();
      while (true) {
        int _tag = _input.readTag();
        switch (_tag) {
          case 0:
            return;
          default: {
            if (!_input.skipField(_tag)) {
              return;
            }
            break;
          }
          // 10 = field 1 (host), 18 = field 2 (one ip appended per record), 24 = field 3 as a
          // varint bool.
          case 10: {
            setHost(_input.readString());
            break;
          }
          case 18: {
            addIp(_input.readString());
            break;
          }
          case 24: {
            setEnabled(_input.readBool());
            break;
          }
        }
      }
    }

    // Bit mask of the fields that have been set
    private int flags;
  }

  // Protobuf type mato.mtunnel.Backend
  public static final class Backend extends
      ProtoMessage {
    public Backend() { super("mato.mtunnel.Backend"); }
    private Backend(boolean noInit) {}

    private static final Backend defaultInstance = new Backend(true);
    private static Backend getDefaultInstance() {
      return defaultInstance;
    }

    private static Backend getDefaultInstanceForType() {
      return defaultInstance;
    }

    private boolean enabled = false;
    private boolean hasEnabled() {
      // Presence bits follow field order, one per field: 0x1 enabled, 0x2 url, 0x4 host, 0x8 path,
      // 0x10 secure, 0x20 keepAlive, 0x40 fallback.
      return (flags & 0x00000001) == 0x00000001;
    }
    private boolean getEnabled() {
      return enabled;
    }
    public final void setEnabled(boolean value) {
      onModify();
      flags |= 0x00000001;
      enabled = value;
    }
    private void clearEnabled() {
      onModify();
      flags = flags & ~0x00000001;
      enabled = false;
    }

    private String url = "";
    private boolean hasUrl() {
      return (flags & 0x00000002) == 0x00000002;
    }
    private String getUrl() {
      return url;
    }
    public final void setUrl(String value) {
      onModify();
      flags |= 0x00000002;
      url = value;
    }
    private void clearUrl() {
      onModify();
      flags = flags & ~0x00000002;
      url = "";
    }

    private String host = "";
    private boolean hasHost() {
      return (flags & 0x00000004) == 0x00000004;
    }
    private String getHost() {
      return host;
    }
    public final void setHost(String value) {
      onModify();
      flags |= 0x00000004;
      host = value;
    }
    private void clearHost() {
      onModify();
      flags = flags & ~0x00000004;
      host = "";
    }

    private String path = "";
    private boolean hasPath() {
      return (flags & 0x00000008) == 0x00000008;
    }
    private String getPath() {
      return path;
    }
    public final void setPath(String value) {
      onModify();
      flags |= 0x00000008;
      path = value;
    }
    private void clearPath() {
      onModify();
      flags = flags & ~0x00000008;
      path = "";
    }

    private boolean secure = false;
    private boolean hasSecure() {
      return (flags & 0x00000010) == 0x00000010;
    }
    private boolean getSecure() {
      return secure;
    }
    public final void setSecure(boolean value) {
      onModify();
      flags |= 0x00000010;
      secure = value;
    }
    private void clearSecure() {
      onModify();
      flags = flags & ~0x00000010;
      secure = false;
    }

    private boolean keepAlive = false;
    private boolean hasKeepAlive() {
      return (flags & 0x00000020) == 0x00000020;
    }
    private boolean getKeepAlive() {
      return keepAlive;
    }
    public final void setKeepAlive(boolean value) {
      onModify();
      flags |= 0x00000020;
      keepAlive = value;
    }
    private void clearKeepAlive() {
      onModify();
      flags = flags & ~0x00000020;
      keepAlive = false;
    }

    private boolean fallback = false;
    private boolean hasFallback() {
      return (flags & 0x00000040) == 0x00000040;
    }
    private boolean getFallback() {
      return fallback;
    }
    /**
     * Private, unlike the other setters, so inside this class fallback is set only by mergeFrom
     * from input.
     */
    private void setFallback(boolean value) {
      onModify();
      flags |= 0x00000040;
      fallback = value;
    }
    private void clearFallback() {
      onModify();
      flags = flags & ~0x00000040;
      fallback = false;
    }

    private static void init() { }

    @Override
    public final boolean isInitialized() {
      // Requires enabled, url and host; path and the secure, keepAlive and fallback flags may be
      // left unset.
      if (!hasEnabled()) return false;
      if (!hasUrl()) return false;
      if (!hasHost()) return false;
      return true;
    }

    @Override
    public final boolean equals(Object _o) {
      // Compares all seven stored values directly, strings with equals and booleans with !=.
      if (this == _o) { return true; }
      if (!(_o instanceof Backend)) { return false; }
      Backend _other = (Backend) _o;
      if (((enabled != _other.enabled))) { return false; }
      if (!url.equals(_other.url)) { return false; }
      if (!host.equals(_other.host)) { return false; }
      if (!path.equals(_other.path)) { return false; }
      if (((secure != _other.secure))) { return false; }
      if (((keepAlive != _other.keepAlive))) { return false; }
      if (((fallback != _other.fallback))) { return false; }
      return true;
    }

    @Override
    public final int hashCode() {
      // Starts from the class name's hash. Each set boolean adds 33 when true and 0 when false;
      // each set string adds 31 times its hash.
      int hash = 41 * getClass().getName().hashCode();
      if (hasEnabled()) {
        hash += 33 * (enabled ? 1 : 0);
      }
      if (hasUrl()) {
        hash += 31 * url.hashCode();
      }
      if (hasHost()) {
        hash += 31 * host.hashCode();
      }
      if (hasPath()) {
        hash += 31 * path.hashCode();
      }
      if (hasSecure()) {
        hash += 33 * (secure ? 1 : 0);
      }
      if (hasKeepAlive()) {
        hash += 33 * (keepAlive ? 1 : 0);
      }
      if (hasFallback()) {
        hash += 33 * (fallback ? 1 : 0);
      }
      return hash;
    }

    private static Backend parseFrom(ProtoReader _input)
        throws IOException {
      Backend result = new Backend();
      result.mergeFrom(_input);
      return result;
    }

    private static Backend parseFrom(InputStream _input)
        throws IOException {
      ProtoReader reader = ProtoReader.newInstance(_input);
      Backend result = new Backend();
      result.mergeFrom(reader);
      return result;
    }

    @Override
    public final void writeTo(ProtoWriter _output)
        throws IOException {
      if (hasEnabled()) {
        _output.writeBool(1, enabled);
      }
      if (hasUrl()) {
        _output.writeString(2, url);
      }
      if (hasHost()) {
        _output.writeString(3, host);
      }
      if (hasPath()) {
        _output.writeString(4, path);
      }
      if (hasSecure()) {
        _output.writeBool(5, secure);
      }
      if (hasKeepAlive()) {
        _output.writeBool(6, keepAlive);
      }
      if (hasFallback()) {
        _output.writeBool(7, fallback);
      }
    }

    @Override
    public final int getSerializedSize() {
      // Each set boolean costs its tag plus one byte; each set string is sized by
      // computeStringSize with its field number.
      int _size = 0;
      if (hasEnabled()) {
        _size += ProtoWriter.computeTagSize(1) + 1;
      }
      if (hasUrl()) {
        _size += ProtoWriter.computeStringSize(2, url);
      }
      if (hasHost()) {
        _size += ProtoWriter.computeStringSize(3, host);
      }
      if (hasPath()) {
        _size += ProtoWriter.computeStringSize(4, path);
      }
      if (hasSecure()) {
        _size += ProtoWriter.computeTagSize(5) + 1;
      }
      if (hasKeepAlive()) {
        _size += ProtoWriter.computeTagSize(6) + 1;
      }
      if (hasFallback()) {
        _size += ProtoWriter.computeTagSize(7) + 1;
      }
      return _size;
    }

    @Override
    public final ProtoMessage newInstance() {
      return new Backend();
    }

    @Override
    public final void mergeFrom(
        ProtoReader _input)
        throws IOException {
      // Tags 8, 40, 48 and 56 are fields 1, 5, 6 and 7 as varint booleans. Tags 18, 26 and 34 are
      // fields 2 to 4 as length-delimited strings. As in the other messages, a repeated tag
      // overwrites the earlier value.
      onModify();
      while (true) {
        int _tag = _input.readTag();
        switch (_tag) {
          case 0:
            return;
          default: {
            if (!_input.skipField(_tag)) {
              return;
            }
            break;
          }
          case 8: {
            setEnabled(_input.readBool());
            break;
          }
          case 18: {
            setUrl(_input.readString());
            break;
          }
          case 26: {
            setHost(_input.readString());
            break;
          }
          case 34: {
            setPath(_input.readString());
            break;
          }
          case 40: {
            setSecure(_input.readBool());
            break;
          }
          case 48: {
            setKeepAlive(_input.readBool());
            break;
          }
          case 56: {
            setFallback(_input.readBool());
            break;
          }
        }
      }
    }

    // Bit mask of the fields that have been set
    private int flags;
  }

  // Network reachability definition for TunnelSettings.
  public static final class NetworkReachability extends ProtoEnum {
    /**
     * Covers -1 through 5. Any other number throws IllegalArgumentException with the number as
     * text, which TunnelSettings.mergeFrom catches.
     */
    public static NetworkReachability valueOf(int value) {
      switch (value) {
        case REACHABLE_UNKNOWN_VALUE: return REACHABLE_UNKNOWN;
        case NOT_REACHABLE_VALUE: return NOT_REACHABLE;
        case REACHABLE_WIFI_VALUE: return REACHABLE_WIFI;
        case REACHABLE_2G_VALUE: return REACHABLE_2G;
        case REACHABLE_3G_VALUE: return REACHABLE_3G;
        case REACHABLE_4G_VALUE: return REACHABLE_4G;
        case REACHABLE_5G_VALUE: return REACHABLE_5G;
        default: throw new IllegalArgumentException(Integer.toString(value));
      }
    }

    /**
     * Private, unlike SeverityLevel.values, and also returns the internal array itself, in order
     * from -1 up to 5.
     */
    private static NetworkReachability[] values() {
      return _VALUES;
    }

    /**
     * -1 marks an unknown state and is the default TunnelSettings uses. The second argument of
     * each constant is the display name passed to ProtoEnum.
     */
    public static final int REACHABLE_UNKNOWN_VALUE = -1;
    public static final NetworkReachability REACHABLE_UNKNOWN = new NetworkReachability(REACHABLE_UNKNOWN_VALUE, "ReachableUnknown");

    public static final int NOT_REACHABLE_VALUE = 0;
    public static final NetworkReachability NOT_REACHABLE = new NetworkReachability(NOT_REACHABLE_VALUE, "NotReachable");

    public static final int REACHABLE_WIFI_VALUE = 1;
    public static final NetworkReachability REACHABLE_WIFI = new NetworkReachability(REACHABLE_WIFI_VALUE, "ReachableViaWiFi");

    public static final int REACHABLE_2G_VALUE = 2;
    public static final NetworkReachability REACHABLE_2G = new NetworkReachability(REACHABLE_2G_VALUE, "ReachableVia2G");

    public static final int REACHABLE_3G_VALUE = 3;
    public static final NetworkReachability REACHABLE_3G = new NetworkReachability(REACHABLE_3G_VALUE, "ReachableVia3G");

    public static final int REACHABLE_4G_VALUE = 4;
    public static final NetworkReachability REACHABLE_4G = new NetworkReachability(REACHABLE_4G_VALUE, "ReachableVia4G");

    public static final int REACHABLE_5G_VALUE = 5;
    public static final NetworkReachability REACHABLE_5G = new NetworkReachability(REACHABLE_5G_VALUE, "ReachableVia5G");


    /**
     * Must stay below the constants, because static initializers run in text order and an earlier
     * array would hold nulls.
     */
    private static NetworkReachability[] _VALUES = {
      REACHABLE_UNKNOWN, NOT_REACHABLE, REACHABLE_WIFI, REACHABLE_2G, REACHABLE_3G, REACHABLE_4G, REACHABLE_5G,
    };

    private NetworkReachability(int id, String value) { super(id, value); }

    /**
     * Delegates to valueOf, so the ProtoEnum base gets the same constants and the same exception
     * for unknown numbers.
     */
    @Override
    public final ProtoEnum getEnum(int id) {
      return valueOf(id);
    }
  }

}
