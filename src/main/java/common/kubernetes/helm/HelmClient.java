/*
 * Runs the helm command line as a child process and turns its JSON output into a Result. call
 * builds the arguments helm, the command name, each flag as --name value, then -o json. On exit
 * code zero it parses standard output as an array of HelmInst; otherwise it fails with the text of
 * standard error.
 */
package common.kubernetes.helm;

import common.kubernetes.helm.po.HelmInst;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.wicp.tams.common.Result;

/**
 * 调用helm命令行：helm cmd --flag value ... -o json
 */
public class HelmClient {

    public static Result call(HelmCmd cmd, Map<HelmFlags, String> flags) {
        List<String> args = new ArrayList<String>();
        args.add("helm");
        args.add(cmd.name());
        for (Map.Entry<HelmFlags, String> flag : flags.entrySet()) {
            args.add("--" + flag.getKey().name());
            args.add(flag.getValue());
        }
        args.add("-o");
        args.add("json");
        try {
            Process process = new ProcessBuilder(args).start();
            String out = read(process.getInputStream());
            String err = read(process.getErrorStream());
            if (process.waitFor() != 0) {
                return Result.fail(err);
            }
            // The cast passes the parsed array as the varargs array itself, so each release
            // becomes its own returned object rather than the whole array being one.
            return Result.suc((Object[]) new ObjectMapper().readValue(out, HelmInst[].class));
        } catch (Exception e) {
            // Any exception, such as helm not being found at start or output that is not a JSON
            // array of releases, becomes a failure carrying only its message.
            return Result.fail(e.getMessage());
        }
    }

    private static String read(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining("\n"));
    }
}
