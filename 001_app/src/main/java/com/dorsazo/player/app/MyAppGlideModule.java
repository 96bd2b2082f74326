/*
 * Lets Glide load String models that start with "pfd:" from a ParcelFileDescriptor returned by
 * ScreenClient, and takes VideoDecoder entries out of Glide's decoder lists. registerComponents
 * appends StringStreamLoaderFactory. Its PfdModelLoader accepts only "pfd:" strings and gives each
 * request a PfdDataFetcher, which opens the descriptor in loadData and closes the stream in
 * cleanup. registerComponents then walks Glide's ResourceDecoderRegistry by reflection and drops
 * list entries whose ResourceDecoder field holds a VideoDecoder.
 */
package com.dorsazo.player.app;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import com.bumptech.glide.provider.ResourceDecoderRegistry;
import app.screen2.ScreenClient;

import ipc.PipeInputStream;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.signature.ObjectKey;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

/**
 * Adds a String-to-InputStream loader for "pfd:" models and strips every registry decoder that
 * wraps a VideoDecoder.
 */
public class MyAppGlideModule extends AppGlideModule {

    // Loads "pfd:<path>" models from a file descriptor opened by ScreenClient
    private static class PfdDataFetcher implements DataFetcher<InputStream> {
        /**
         * The full model string with its prefix; loadData strips the prefix each time it runs.
         */
        private final String path;
        /**
         * Stream handed to Glide by the last successful loadData; cleanup closes it and resets it
         * to null.
         */
        private InputStream stream;

        private PfdDataFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            // Drops the four characters of "pfd:", so "pfd:covers/a.jpg" becomes "covers/a.jpg";
            // handles() has already checked for the prefix.
            String filePath = path.substring(4);
            // A null descriptor is the only failure reported here; Glide receives an IOException
            // naming the stripped path.
            ParcelFileDescriptor pfd = ScreenClient.getInstance().openFile(filePath);
            if (pfd == null) {
                callback.onLoadFailed(new IOException("Can't open " + filePath));
            } else {
                InputStream is = new PipeInputStream(pfd);
                // Kept so cleanup can close it after Glide has finished with the data.
                stream = is;
                callback.onDataReady(is);
            }
        }

        @Override
        public void cleanup() {
            // Null when loadData failed or cleanup already ran, so a repeated cleanup does
            // nothing.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                stream = null;
            }
        }

        @Override
        public void cancel() {
            // nothing to do
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Marks the data as read from the device; Glide's disk cache strategy consults this
            // value.
            return DataSource.LOCAL;
        }
    }

    private static class PfdModelLoader implements ModelLoader<String, InputStream> {
        public ModelLoader.LoadData<InputStream> getLoadData(String model, int width, int height, Options options) {
            // Delegates with the same arguments.
            return buildLoadData(model, width, height, options);
        }

        public  ModelLoader.LoadData<InputStream> buildLoadData(String model, int width, int height, Options options) {
            // The cache key is the whole model string, so identical "pfd:" strings share cache
            // entries.
            ObjectKey key = new ObjectKey(model);
            PfdDataFetcher fetcher = new PfdDataFetcher(model);
            return new ModelLoader.LoadData<>(key, fetcher);
        }

        @Override
        public boolean handles(String model) {
            // Returning false for other strings leaves them to the other String loaders.
            return isPfdPath(model);
        }

        public boolean isPfdPath(String model) {
            return model.startsWith("pfd:");
        }
    }

    public static class StringStreamLoaderFactory implements ModelLoaderFactory<String, InputStream> {

        @Override
        public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader; the loader keeps no state, and multiFactory is not
            // used.
            return new PfdModelLoader();
        }

        @Override
        public void teardown() {
        }
    }

    // Removes the video decoders from Glide's decoder registry through reflection
    private void removeVideoDecoders(Registry glideRegistry) {
        try {
            // decoder registry
            Field f2r = null;
            // Takes the first declared field whose type is exactly ResourceDecoderRegistry; if
            // there is none, the method returns and Glide keeps all its decoders.
            for (Field field : glideRegistry.getClass().getDeclaredFields()) {
                if (field.getType() == ResourceDecoderRegistry.class) {
                    f2r = field;
                    break;
                }
            }
            if (f2r == null) {
                return;
            }
            f2r.setAccessible(true);
            ResourceDecoderRegistry r = (ResourceDecoderRegistry) f2r.get(glideRegistry);
            if (r == null) {
                return;
            }

            // decoder map
            Field f2vm = null;
            // The first field declared as Map is read as the decoder lists. The cast below to
            // HashMap throws ClassCastException for any other Map class, and the outer catch logs
            // it.
            for (Field field : ResourceDecoderRegistry.class.getDeclaredFields()) {
                if (field.getType() == Map.class) {
                    f2vm = field;
                    break;
                }
            }
            if (f2vm == null) {
                return;
            }
            f2vm.setAccessible(true);
            HashMap vm = (HashMap) f2vm.get(r);
            if (vm == null) {
                return;
            }
            // remove video decoders from each decoder list
            Set<Map.Entry> entrySet = vm.entrySet();
            // Entries are collected first and removed after the loop, because removing inside a
            // for-each over the same list would throw ConcurrentModificationException.
            ArrayList<Object> removes = new ArrayList<>();
            // decoder field of a registry entry, looked up once
            Field f2Decoder = null;
            for (Map.Entry entry : entrySet) {
                List decoders = (List) entry.getValue();
                if (decoders == null) {
                    continue;
                }
                // Cleared for each list, so removeAll compares only against this list's matches.
                removes.clear();
                // find VideoDecoder
                for (Object decoder : decoders) {
                    // Until a field is found, the class of each entry examined is searched again;
                    // after that, the field is reused for entries in all later lists.
                    if (f2Decoder == null) {
                        for (Field field : decoder.getClass().getDeclaredFields()) {
                            if (field.getType() == ResourceDecoder.class) {
                                f2Decoder = field;
                                break;
                            }
                        }
                    }
                    // Entries are skipped while no ResourceDecoder field has been found.
                    if (f2Decoder == null) {
                        continue;
                    }
                    f2Decoder.setAccessible(true);
                    ResourceDecoder decoderInstance = (ResourceDecoder) f2Decoder.get(decoder);
                    // instanceof also matches subclasses of VideoDecoder.
                    if (decoderInstance instanceof VideoDecoder) {
                        Log.e("ddd", "remove VideoDecoder");
                        removes.add(decoder);
                    }
                }
                // Changes the registry's own list in place.
                decoders.removeAll(removes);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide builder, Registry registry) {
        // append gives this factory lower priority than the String-to-InputStream loaders already
        // registered.
        registry.append(String.class, InputStream.class, new StringStreamLoaderFactory());
        // Runs after append, on the same registry instance that Glide uses.
        removeVideoDecoders(registry);
    }
}
