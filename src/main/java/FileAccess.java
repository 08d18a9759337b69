import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// File access over JSR-75 FileConnection.
public final class FileAccess {
    public Connection open(String url, int mode) throws IOException {
        return Connector.open(url, mode);
    }

    public boolean exists(Connection connection) {
        return ((FileConnection) connection).exists();
    }

    public long fileSize(Connection connection) throws IOException {
        return ((FileConnection) connection).fileSize();
    }

    // Reads the whole file and closes the connection.
    public byte[] readAll(Connection connection) throws IOException {
        try {
            return Util.readStream(((FileConnection) connection).openInputStream());
        } finally {
            connection.close();
        }
    }

    // Creates the file, or replaces what it held, with the data, and closes the connection.
    public void write(Connection connection, byte[] data) throws IOException {
        FileConnection file = (FileConnection) connection;
        try {
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            out.write(data);
            out.close();
        } finally {
            file.close();
        }
    }
}
