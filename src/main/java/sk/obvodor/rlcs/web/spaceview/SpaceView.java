/*
 * Applet that sends a READSPACE query for a block name to a server over a plain TCP socket and
 * shows the raw reply. init picks the host and port from applet parameters, builds a name field, a
 * Load button and a scrollable result area, and wires both controls to load. load writes one query
 * line, reads until the server closes the stream, and puts the whole reply in the text area.
 */
package sk.obvodor.rlcs.web.spaceview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SpaceView extends JApplet
{
    /**
     * Used when the "port" parameter is absent or not a valid integer.
     */
    private static final int DEFAULT_REMOTE_PORT = 35759;

    private String vlcsHost;
    private int vlcsPort;
    private JTextField textBlockName;
    private JButton btnLoad;
    private JTextArea textResult;

    public void init()
    {
        vlcsHost = getParameter("host");
        if (vlcsHost == null || vlcsHost.length() == 0) {
            // Falls back to the host the applet's page was loaded from.
            vlcsHost = getDocumentBase().getHost();
        }
        try {
            // parseInt throws on null or non-numeric text, and the catch turns any such failure
            // into the default port.
            vlcsPort = Integer.parseInt(getParameter("port"));
        } catch (Exception e) {
            vlcsPort = DEFAULT_REMOTE_PORT;
        }
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel("Block name: "), BorderLayout.WEST);
        panel.add(textBlockName = new JTextField(), BorderLayout.CENTER);
        panel.add(btnLoad = new JButton("Load"), BorderLayout.EAST);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
        add(new JScrollPane(textResult = new JTextArea()), BorderLayout.CENTER);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                load();
            }
        };
        btnLoad.addActionListener(listener);
        // Pressing Enter in the name field runs the same load as clicking the button.
        textBlockName.addActionListener(listener);
    }

    private void load()
    {
        String text = textBlockName.getText();
        // An empty name is rejected before any connection is opened.
        if (text.length() == 0) {
            JOptionPane.showMessageDialog(this,
                    "Fill the block name!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Socket socket = null;
        try {
            // connect server
            socket = new Socket(vlcsHost, vlcsPort);
            // send query
            Writer writer = new OutputStreamWriter(socket.getOutputStream());
            // The query is a single newline-terminated line, with the name sent exactly as typed.
            writer.write("READSPACE " + text + '\n');
            // Flushing pushes the query out of the writer's buffer before the reply is awaited.
            writer.flush();
            // read and present result
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int count;
            InputStream input = new BufferedInputStream(socket.getInputStream());
            // The loop ends only at end of stream, so the reply is complete only once the server
            // closes its side.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // toString decodes the bytes with the platform default charset.
            textResult.setText(output.toString());
        } catch (Exception e) {
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
        }
        // The socket is closed after both success and failure, and any close error is ignored.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // not report
        }
    }
}
