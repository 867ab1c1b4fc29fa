// Stand-in for the IDE's API: one Document per file, loaded from disk on first use; unsaved while its text
// differs from what was last loaded or saved.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new LinkedHashMap<>();
    private final Map<Document, VirtualFile> files = new IdentityHashMap<>();
    private final Map<Document, String> stored = new IdentityHashMap<>();

    private FileDocumentManager() {}

    public static FileDocumentManager getInstance() { return INSTANCE; }

    /** The file's document; null for a folder, a missing file or a binary one. */
    public synchronized Document getDocument(VirtualFile file) {
        Document doc = documents.get(file);
        if (doc != null) return doc;
        String text = read(file.toNioPath());
        if (text == null) return null;
        // The text keeps its line ends as read, so \r\n stays, unlike the IDE, whose documents
        // hold only \n.
        doc = new Document(text);
        documents.put(file, doc);
        files.put(doc, file);
        stored.put(doc, text);
        return doc;
    }

    public synchronized VirtualFile getFile(Document document) { return files.get(document); }

    public synchronized boolean isDocumentUnsaved(Document document) {
        String text = stored.get(document);
        return text != null && !text.equals(document.getText());
    }

    public synchronized boolean isFileModified(VirtualFile file) {
        Document doc = documents.get(file);
        return doc != null && isDocumentUnsaved(doc);
    }

    public synchronized Document[] getUnsavedDocuments() {
        List<Document> out = new ArrayList<>();
        for (Document d : documents.values()) if (isDocumentUnsaved(d)) out.add(d);
        return out.toArray(new Document[0]);
    }

    public synchronized void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null || !isDocumentUnsaved(document)) return;
        String text = document.getText();
        try {
            Files.writeString(file.toNioPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot save " + file.getPath(), e);
        }
        stored.put(document, text);
    }

    public synchronized void saveAllDocuments() {
        for (Document d : getUnsavedDocuments()) saveDocument(d);
    }

    public synchronized void reloadFromDisk(Document document) {
        VirtualFile file = files.get(document);
        String text = file == null ? null : read(file.toNioPath());
        if (text == null) return;
        document.setText(text);
        stored.put(document, text);
    }

    /**
     * After a refresh: documents of files under {@code root} that are gone and not edited are dropped;
     * those with no unsaved edits take the file's new text.
     */
    public synchronized void syncWithDisk(VirtualFile root, boolean recursive) {
        Path r = root.toNioPath();
        for (Document d : new ArrayList<>(documents.values())) {
            VirtualFile f = files.get(d);
            Path p = f.toNioPath();
            if (!(p.equals(r) || recursive && p.startsWith(r)) || isDocumentUnsaved(d)) continue;
            String text = read(p);
            if (text == null) {
                documents.remove(f);
                files.remove(d);
                stored.remove(d);
            } else if (!text.equals(d.getText())) {
                d.setText(text);
                stored.put(d, text);
            }
        }
    }

    /**
     * Any zero byte marks the file as binary, and text is always decoded as UTF-8, where the IDE
     * goes by the file type and the file's own charset.
     */
    private static String read(Path p) {
        if (!Files.isRegularFile(p)) return null;
        try {
            byte[] bytes = Files.readAllBytes(p);
            for (byte b : bytes) if (b == 0) return null;
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
