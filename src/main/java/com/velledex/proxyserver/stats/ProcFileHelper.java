package com.velledex.proxyserver.stats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Looks up the owning uid of a local port in the kernel's /proc/net connection tables
 * (tcp, tcp6, udp, udp6). Columns are found by fixed offsets, counted from the sixth character
 * of each line, as the kernel prints them.
 */
public class ProcFileHelper {

    /**
     * Returns the uid of the entry whose local port is {@code port}, or -1 when no line has it or
     * the table can't be read.
     */
    public static int readFile(String path, int port, int portOffset, int uidOffset) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() < uidOffset + 6) {
                    continue;
                }
                String row = line.substring(5);
                int linePort = Integer.parseInt(row.substring(portOffset, portOffset + 4), 16);
                if (linePort == port) {
                    String rest = row.substring(uidOffset).trim();
                    int end = rest.indexOf(' ');
                    return Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Uid of the process that holds the local TCP port, IPv4 table first; -1 when none does.
     */
    public static int findUid(int port) {
        int uid = readFile("/proc/net/tcp", port, 10, 71);
        return uid != -1 ? uid : readFile("/proc/net/tcp6", port, 34, 119);
    }
}
