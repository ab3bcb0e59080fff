// Stand-in for a replication slave node (the host on the other side of the master's RedoSender);
// not the product's slave. It connects to the master's replication port, takes the redo pages,
// writes each one to <folder>/<lsn>.page and acknowledges it by sending its LSN back. Started
// before the master, it waits for the master's port.
// Run: java stubs/RedoSlave.java <host> <port> <folder> [startLsn]
// startLsn: the LSN to receive written pages from; -1 (the default) for new pages only.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

public class RedoSlave {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/RedoSlave.java <host> <port> <folder> [startLsn]");
            System.exit(2);
        }
        File folder = new File(args[2]);
        folder.mkdirs();
        long startLsn = args.length > 3 ? Long.parseLong(args[3]) : -1L;
        try (Socket socket = connect(args[0], Integer.parseInt(args[1]))) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeLong(startLsn);
            out.flush();
            System.out.println("connected to " + socket.getRemoteSocketAddress());
            while (true) {
                long lsn;
                try {
                    lsn = in.readLong();
                } catch (EOFException e) {
                    System.out.println("master closed the connection");
                    return;
                }
                byte[] page = new byte[in.readInt()];
                in.readFully(page);
                try (FileOutputStream file = new FileOutputStream(new File(folder, String.format("%020d.page", lsn)))) {
                    file.write(page);
                    file.getFD().sync();
                }
                out.writeLong(lsn);
                out.flush();
                System.out.println("page " + lsn);
            }
        }
    }

    // the slave may start before the master: it tries again every half second
    private static Socket connect(String host, int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket(host, port);
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
    }
}
