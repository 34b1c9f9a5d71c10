// Stand-in for the remote log server that NLog writes to; that server is another program, not part of eac.
// It prints every TCP chunk and UDP datagram received on <port> with its peer. On <discoveryPort> (all
// addresses, so a broadcast reaches it) it answers a datagram equal to <request> with
// <address>:<port>:tcp:<id>, the address it serves on for the asker and an id made per asker.
// Run: java stubs/LogServer.java <port> [<discoveryPort> <request>]

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LogServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ServerSocket tcp = new ServerSocket(port);
        DatagramSocket udp = new DatagramSocket(port);
        start(() -> printDatagrams(udp));
        if (args.length > 2) {
            DatagramSocket discovery = new DatagramSocket(Integer.parseInt(args[1]));
            start(() -> answer(discovery, args[2], port));
        }
        System.out.println("LogServer on port " + port);
        while (true) {
            Socket socket = tcp.accept();
            start(() -> printChunks(socket));
        }
    }

    interface Job { void run() throws Exception; }

    static void start(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static synchronized void print(String peer, byte[] data, int length) {
        System.out.println("[" + peer + "] " + new String(data, 0, length, StandardCharsets.UTF_8));
    }

    static void printChunks(Socket socket) throws Exception {
        try (socket) {
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) > 0) print("tcp " + socket.getRemoteSocketAddress(), buffer, length);
        }
    }

    static void printDatagrams(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (true) {
            socket.receive(packet);
            print("udp " + packet.getSocketAddress(), packet.getData(), packet.getLength());
            packet.setLength(65536);
        }
    }

    static void answer(DatagramSocket socket, String request, int port) throws Exception {
        Map<InetAddress, String> ids = new HashMap<>();
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (true) {
            packet.setLength(1024);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!text.equals(request)) continue;
            String id = ids.computeIfAbsent(packet.getAddress(), a -> "dev-" + (ids.size() + 1));
            // The local address that reaches the asker is the one served on for it
            String address;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(packet.getAddress(), packet.getPort());
                address = probe.getLocalAddress().getHostAddress();
            }
            byte[] reply = (address + ":" + port + ":tcp:" + id).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            System.out.println("Answered " + packet.getSocketAddress() + " as " + id);
        }
    }
}
