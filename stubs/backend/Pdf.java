package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a one-page PDF (A4, Helvetica) showing the given text, for the documents the replacement
 * server hands out: contracts, signed contracts and message attachments.
 */
final class Pdf {
    private Pdf() {
    }

    static byte[] make(String text) {
        List<String> lines = new ArrayList<>();
        for (String para : text.trim().split("\n")) {
            String rest = para.trim().replaceAll("\\s+", " ");
            do {
                int cut = rest.length() <= 85 ? rest.length() : Math.max(rest.lastIndexOf(' ', 85), 1);
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            } while (!rest.isEmpty());
        }
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 50 790 Td\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 52))) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        content.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
