// Plain stand-in for the configuration-bank builder (the back end's CFG stage). Each fln takes one
// configuration per started CFG_BYTES of its tensors; each configuration is a 16-byte record
// (network, fln, index, bytes) in bank 1 (even networks) or bank 2 (odd networks). It also writes
// the L2 static memory image (each const's values as float32, little-endian, at its static address
// less the image's start), cfgModel.json with the configuration count, the load addresses of the
// target's SystemDefines in args_cfgconv.json, and log/cfg.log.
package converter;

import com.google.gson.Gson;

import dsp.common.Calc;
import dsp.etdmodel.general.EtdConst;
import dsp.etdmodel.general.EtdFln;
import dsp.etdmodel.general.EtdModel;
import dsp.etdmodel.general.EtdNetwork;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class CfgModelGeneration {

	private static final long CFG_BYTES = 4096;

	private final String etdModelPath;
	private EtdModel etdModel;
	private final String outDir;
	private final String target;

	public CfgModelGeneration(String etdModelPath, EtdModel etdModel, String outDir, boolean debugMode, boolean testMode,
			String logLevel, boolean systemRun, boolean standAlone, String target, int optLevelCfg) {
		this.etdModelPath = etdModelPath;
		this.etdModel = etdModel;
		this.outDir = outDir;
		this.target = target;
	}

	public void exec() throws Exception {
		try {
			if (etdModel == null)
				etdModel = new Gson().fromJson(Files.readString(Paths.get(etdModelPath)), EtdModel.class);
			SystemDefines defines = systemDefines(target);
			new File(outDir, "log").mkdirs();

			int numOfCfg = 0;
			int l2StaticEnd = etdModel.getL2StaticStartAddress();
			DataOutputStream[] banks = {bank("cfgBank1.bin"), bank("cfgBank2.bin")};
			try (PrintWriter log = new PrintWriter(Calc.fullfile(outDir, "log", "cfg.log"))) {
				for (int n = 0; n < etdModel.getNetworks().size(); n++) {
					EtdNetwork network = etdModel.getNetworks().get(n);
					l2StaticEnd = Math.max(l2StaticEnd, network.getL2StaticStartAddress() + network.getL2StaticSize());
					for (EtdFln fln : network.getFlns()) {
						long configurations = Math.max(1, (fln.getTensorBytes() + CFG_BYTES - 1) / CFG_BYTES);
						for (int i = 0; i < configurations; i++) {
							banks[n % 2].writeInt(n);
							banks[n % 2].writeInt(fln.getFlnId());
							banks[n % 2].writeInt(i);
							banks[n % 2].writeInt((int) Math.min(CFG_BYTES, fln.getTensorBytes() - i * CFG_BYTES));
						}
						numOfCfg += configurations;
						log.println("net " + network.getNetworkInfo().getNetworkId() + " fln " + fln.getFlnId() + ": " + configurations + " configurations");
					}
				}
			} finally {
				banks[0].close();
				banks[1].close();
			}
			ByteBuffer l2StaticMem = ByteBuffer.allocate(l2StaticEnd - etdModel.getL2StaticStartAddress()).order(ByteOrder.LITTLE_ENDIAN);
			for (EtdNetwork network : etdModel.getNetworks())
				for (EtdFln fln : network.getFlns())
					for (EtdConst c : fln.getConsts()) {
						l2StaticMem.position(c.getStaticMemAddr() - etdModel.getL2StaticStartAddress());
						for (double value : c.getData())
							l2StaticMem.putFloat((float) value);
					}
			Files.write(Paths.get(outDir, "l2StaticMem.bin"), l2StaticMem.array());

			Map<String, Object> cfgModel = new LinkedHashMap<>();
			cfgModel.put("numOfCfg", numOfCfg);
			ConverterBE.toJson(Calc.fullfile(outDir, "cfgModel.json"), cfgModel);

			Map<String, String> args = new LinkedHashMap<>();
			args.put("Cfg1Path", "cfgBank1.bin");
			args.put("Cfg2Path", "cfgBank2.bin");
			args.put("L2StaticMemPath", "l2StaticMem.bin");
			args.put("Cfg1LoadAddr", defines.getCfgALoadAddress());
			args.put("Cfg2LoadAddr", defines.getCfgCLoadAddress());
			args.put("SdspALoadAddr", defines.getSdspALoadAddress());
			args.put("SdspCLoadAddr", defines.getSdspCLoadAddress());
			// The packer reads the L2 base as a decimal number.
			args.put("L2BaseAddr", String.valueOf(defines.getL2AddressOffset()));
			args.put("VerTableAddr", "0x0000E000");
			args.put("Target", target);
			ConverterBE.toJson(Calc.fullfile(outDir, "args_cfgconv.json"), args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private DataOutputStream bank(String fileName) throws IOException {
		return new DataOutputStream(new FileOutputStream(Calc.fullfile(outDir, fileName)));
	}

	/** IMX500 is Caracal, SVP8150 is Tiger; no other target has its defines. */
	private static SystemDefines systemDefines(String target) {
		switch (target) {
			case "IMX500":
				return new CaracalSystemDefines();
			case "SVP8150":
				return new TigerSystemDefines();
			default:
				throw new IllegalArgumentException("no system defines for target " + target);
		}
	}
}
