/*
 * Builds an SMS charge order for an in-game purchase. getPayInfo validates the IDs and price and
 * fills in default action and machine IDs. fetchPayInfo then reads a bundled text resource of
 * "key:value" lines and picks, at random, one fee code whose listed price equals the requested
 * price. buildPayFields assembles the destination number, message code, tip text and return number
 * from further config keys. Every value except the description and the short-code flag passes
 * through decodeString before use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsBilling {

    /**
     * Shared by every call to randomIndex.
     */
    private static final Random random = new Random();


    /**
     * Throws IllegalArgumentException when the code list is missing or empty, when no entry
     * carries the requested price, or when the resource read fails. Entries with no "|" or with
     * "|" first are skipped.
     */
    private static String[] fetchPayInfo(String cpId, String gameId, String actionId, String machineId, int price) {
		String config = null;
        try {
            boolean match;
			config = readConfigResource();
			String value = findConfigValue(config, "DJSMSCode3");
			match = false;
			Vector<String> feeIds = null;
			if (value != null && value.length() != 0) {
                String decoded;
				decoded = decodeString(value);
				String[] list;
				list = splitString(decoded, ";");
				feeIds = new Vector<>();
                String[] tmpList;
                tmpList = list;
                int length = tmpList.length;
				// Entries look like "code|price"; keep the codes whose price matches
				for (int i = 0; i < length; i++) {
                    String cur;
					if ((cur = tmpList[i]).indexOf("|") > 0) {
                        String preid = cur.substring(0, cur.indexOf("|"));
                        // For example, "ABC|4" yields code "ABC" and price 4. Text after the "|"
                        // must parse as an int, or NumberFormatException escapes uncaught.
                        int iprice = Integer.parseInt(cur.substring(cur.indexOf("|") + 1));
						if (price == iprice) {
							match = true;
							feeIds.addElement(preid);
						}
					}
				}
			}
			if(!match) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
			if (match) {
                // Duplicate codes are kept, so a code listed twice is twice as likely to be
                // picked.
                String feeId = feeIds.elementAt(randomIndex(feeIds.size()));
                String feeValue = String.valueOf(price);
				return buildPayFields(config, feeId, feeValue, cpId, gameId, actionId, machineId);
			} else {
                return null;
            }
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("未找到收费代码！");
		}
	}

    /**
     * The returned order (number, code, fee, message, "2", return number) is read back by index in
     * getPayInfo, so both must change together.
     */
    private static String[] buildPayFields(String config, String pre, String fee, String cpId, String gameId, String actionId, String machineId) {
        String number = decodeString(findConfigValue(config, "DJSMSDest3"));
        String message = findConfigValue(config, "DJSMSDesc3");
        StringBuffer textBuffer = new StringBuffer();
        String token = "#MONEY#";
        int index;
        // Only the first "#MONEY#" is replaced: "Pay #MONEY# now" with fee "4" becomes "Pay 4
        // now".
        if(( index = message.indexOf(token)) != -1) {
            textBuffer.append(message.substring(0, index));
            textBuffer.append(fee);
            textBuffer.append(message.substring(index + token.length()));
            message = textBuffer.toString();
        }
        // A missing key or any value other than "1" selects the long form.
        boolean shortcode = "1".equals(findConfigValue(config, "DJSMSShortCode3"));
        String channel = decodeString(findConfigValue(config, "DJSMSChan3"));
        String composedCode;
		if (shortcode) {
            // Short form: the fee code plus a five-character base-62 encoding of cpId + gameId +
            // channel.
            composedCode =new StringBuffer().append(pre).append(toBase62Code(cpId, gameId, channel)).toString();
		} else {
            composedCode =new StringBuffer().append(pre).append(cpId).append(gameId).append(actionId).append(machineId).append(channel).toString();
        }
        String returnSms = decodeString(findConfigValue(config, "DJSMSFree3"));
        return new String[]{number, composedCode, fee, message, "2", returnSms};
    }

    /**
     * Since the fee string is String.valueOf(price), chargePrice equals price and chargeCount is
     * always 1. The fifth field is always "2", so the free fields are always filled.
     */
    public static SmsOrder getPayInfo(String cp, String game, String action, String machine, int price) throws IllegalArgumentException {
        validateArgs(cp, game, action, machine, price);

        SmsOrder order = new SmsOrder();
        String actualAction;
		// Null action and machine IDs pass validation and become "00" and "000" here.
		actualAction = action == null ? "00" : action;
        String actualMachine;
		actualMachine = machine == null ? "000" : machine;
        String[] data = fetchPayInfo(cp, game, actualAction, actualMachine, price);
		order.chargeNumber = data[0];
		order.chargeContent = data[1];
		int feeId = Integer.parseInt(data[2]);
		order.chargePrice = feeId;
		order.chargeTip = data[3];
		order.chargeCount = price / feeId;
		if ("2".equals(data[4])) {
			order.freeNumber = data[5];
			order.freeContent = order.chargeContent;
			order.optional = true;
		}
		return order;
	}

    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void validateArgs(String cp, String game, String action, String machine, int price) throws IllegalArgumentException {
        // Both IDs must be exactly three characters that Integer.parseInt accepts.
        if (cp == null || game == null || cp.length() != 3 || game.length() != 3 || !isNumeric(cp) || !isNumeric(game)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }

        if (action != null && (action.length() != 2 || !isNumeric(action))) {
            throw new IllegalArgumentException("无效动作ID！");
        }

        if (machine != null && (machine.length() != 3 || !isNumeric(machine))) {
            throw new IllegalArgumentException("无效机型ID！");
        }

        if (price <= 0 || price > 30) {
            throw new IllegalArgumentException("无效计费金额！");
        }

        // Together with the range check, the only allowed prices are 2, 4, … 30.
        if (price % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
    }

    private static String readConfigResource() throws IOException {
        StringBuffer buffer = new StringBuffer();
        byte[] readBuf = null;

        InputStream in = null;
        try {
            Object obj = new Object();
			in = obj.getClass().getResourceAsStream("/dcn.bin");
			int len;
			readBuf = new byte[512];
			while ((len = in.read(readBuf)) > 0) {
				buffer.append(new String(readBuf, 0, len, "UTF-8"));
			}
        } finally {
            if (in != null) {
                in.close();
            }
        }

        String content = buffer.toString();
        // Turning CR into a space lets the trim in findConfigValue strip CRLF line endings.
        content = content.replace('\r', ' ');
        return content;
    }

    /**
     * Returns the text after the first ':' on the first newline-terminated line that starts with
     * key, or null. A last line with no trailing newline is never examined, and a leading newline
     * ends the scan at once.
     */
    private static String findConfigValue(String config, String key) {
        int offset = 0;
        int lineEnd = config.indexOf("\n");
        String line = null;
        while (lineEnd > 0) {
            line = config.substring(offset, lineEnd).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1);
            }
            offset = lineEnd + 1;
            lineEnd = config.indexOf("\n", offset);
        }
        return null;
    }

    /**
     * Keeps empty fields at both ends: "a;;b;" gives "a", "", "b", "". An empty source gives a
     * single "".
     */
    private static String[] splitString(String source, String delim) {
        Vector<String> parts = new Vector<>();
        int offset = 0;
        
        int step = delim.length();
        
        int next;
		while (source.indexOf(delim, offset) >= offset) {
			next = source.indexOf(delim, offset);
			int n = next;
			if (n == offset) {
				parts.addElement("");
			} else {
                String token = source.substring(offset, next);
				parts.addElement(token);
			}
			offset = next + step;
		}
		
        if (offset < source.length()) {
			parts.addElement(source.substring(offset));
		} else {
			parts.addElement("");
		}
		
        String tokens[] = new String[parts.size()];
		parts.copyInto(tokens);
		
        return tokens;
	}

    // Drops the last character and shifts digits and upper-case letters back by three
    private static String decodeString(String right) {
        int i;
        // An empty input throws StringIndexOutOfBoundsException here.
        right = right.substring(0,right.length()-1);
        byte[] bytes = right.getBytes();
        byte[] data = new byte[bytes.length];
        
        for (i = 0; i < bytes.length; i += 1) {
            byte d = bytes[i];
            if (d >= '0' && d <= '9') {
                // For example, '0' becomes '7' and '5' becomes '2'. Letters wrap the same way, so
                // 'A' becomes 'X' and 'D' becomes 'A'. All other bytes are unchanged.
                d += (d <= '2' ? ('9' - '2') : ('0' - '3'));
            } else if (d >= 'A' && d <= 'Z') {
                d += (d <= 'C' ? ('Z' - 'C') : ('A' - 'D'));
            }
            data[i] = d;
        }
		return new String(data);
	}

    private static String toBase62Code(String cpId, String gameId, String channelId) {
        String cbid = cpId + gameId + channelId;
        // The limit 916132831 is 62^5 − 1, the largest value that fits in five base-62 digits.
        int id = Integer.parseInt(cbid);
        if (id > 916132831) {
			throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
		}
		String idfix5 = "00000";
		byte[] buff = new byte[200];
		int cur = 0;
        int grad = id;
		byte b;
		while (true) {
            // Digits 0–9 map to '0'–'9', 10–35 to 'A'–'Z' and 36–61 to 'a'–'z'. They are written
            // least significant first, so id 62 yields '0', then '1'.
            int c = grad % 62;
			if ((c >= 10) && (c < 10 + 26)) {
				b = (byte) (c - 10 + 'A');
			} else {
				if ((c >= 10 + 26) && (c < 10 + 26 + 26)) {
					b = (byte) (c - 10 - 26 + 'a');
				} else {
					b = (byte) (c - 0 + '0');
				}
			}
			buff[cur++] = b;
			// The digit for the final quotient is always emitted before stopping, so id 0 gives
			// "0", padded to "00000". Id 62 gives "10", padded to "00010".
			if (grad < 62) {
                String rtn = new String(compactReversed(buff));
                int l = idfix5.length() - rtn.length();
				if (l == 0) {
					return rtn;
				}
                StringBuffer sb = new StringBuffer();
				for (int i = 0; i < l; i++) {
					sb.append('0');
				}
				sb.append(rtn);
				return sb.toString();
			}
			grad = (grad - c) / 62;
		}
	}

    /**
     * Folds the sign of a random int, then reduces it modulo size. Size must be positive. Here it
     * is at least 1, because a match was found.
     */
    private static int randomIndex(int size) {
        int idx = random.nextInt();
        idx = idx < 0 ? -1 * idx : idx;
        return idx % size;
    }

    // Reverses the buffer and keeps only as many trailing bytes as there were positive ones
    private static byte[] compactReversed(byte[] buff) {
        int offset = 0;
        int len = buff.length;
        byte[] reversed = new byte[len];
        for (int i=0; i<len; i++) {
			byte b;
			if ((b =buff[i])> 0) {
                offset++;
            }
            reversed[len -i-1] = b;
        }

        byte[] compacted = new byte[offset];
        int start = reversed.length - offset;
        for (int i=0; i<offset; i++) {
            compacted[i] = reversed[start + i];
        }
        return compacted;
    }
}
