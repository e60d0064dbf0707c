package net.sourceforge.processdash;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the dashboard's window, doing only the host's part for add-ons: a window whose
 * Tools menu holds the toolsMenuItem actions that the Templates/*-template.xml files of the
 * add-on jars named on the command line register.
 */
public class ProcessDashboard {

    public static void main(String[] addOnJars) throws Exception {
        JMenu tools = new JMenu("Tools");
        for (String path : addOnJars) {
            File jar = new File(path);
            ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
                    ProcessDashboard.class.getClassLoader());
            JarFile jarFile = new JarFile(jar);
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                if (!entry.getName().matches("Templates/[^/]*-template\\.xml"))
                    continue;
                NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(jarFile.getInputStream(entry))
                        .getElementsByTagName("toolsMenuItem");
                for (int i = 0; i < items.getLength(); i++) {
                    String className = ((Element) items.item(i)).getAttribute("class");
                    tools.add((Action) loader.loadClass(className).getConstructor().newInstance());
                }
            }
            jarFile.close();
        }
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tools);
        JFrame frame = new JFrame("Dashboard");
        frame.setJMenuBar(menuBar);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(300, 100);
        frame.setVisible(true);
    }
}
