/*
 * Launches the packer command line: obtains the platform MBean server, then builds a PackerCommand
 * named with its version and passes all arguments to it.
 */
import java.io.IOException;
import java.lang.management.ManagementFactory;

import packer.PackerCommand;
import packer.VersionManager;

/**
 * Main entry point for command line execution.
 */
public class MainPacker {

    public static void main(String[] args) throws IOException {
        ManagementFactory.getPlatformMBeanServer();
        PackerCommand packerCommand = new PackerCommand("packer-converter", VersionManager.INSTANCE.getVersion());
        packerCommand.main(args);
    }

}
