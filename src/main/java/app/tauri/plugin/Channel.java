package app.tauri.plugin;

import java.io.IOException;

import unnamed.c40;
import unnamed.ci;
import unnamed.df0;
import unnamed.l20;
import unnamed.ot0;
import unnamed.oy;
import unnamed.q30;
import unnamed.qd;
import unnamed.uo0;
import unnamed.v11;
import unnamed.w80;

public final class Channel {
   public final long a;
   public final qd b;
   public final df0 c;

   public Channel(long id, qd handler, df0 mapper) {
      this.a = id;
      this.b = handler;
      this.c = mapper;
   }

   /**
    * Sends the string form of the PluginResult wrapping the object through b.
    */
   public final void a(JSObject object) {
      String result = (new PluginResult(object)).toString();
      this.b.h(result);
   }

   /**
    * Serializes the value to JSON with mapper c and sends it through b. c40 is rethrown unchanged,
    * an IOException is wrapped by q30.e, and every throwable leaves unchecked.
    */
   public final void b(final Object value) {
      try {
         df0 mapper = this.c;
         l20 config = mapper.e;
         w80 writer = new w80(config.a());

         String json;
         try {
            ci reference = new ci(writer, true);
            oy context = new oy(config.j, config.a(), reference, false);
            v11 generator = new v11(context, config.h, config.i, writer, config.l);
            uo0 separator = config.k;
            // The generator keeps its own value unless config.k differs from l20.p.
            if (separator != l20.p) {
               generator.n = separator;
            }

            mapper.h.k(generator);
            mapper.f(generator, value);
            ot0 buffer = (ot0) writer.f;
            json = buffer.h();
            buffer.n();
         } catch (c40 e) {
            throw e;
         } catch (IOException e) {
            throw q30.e(e);
         }

         // Reached only after serialization succeeds, so a failure sends nothing.
         this.b.h(json);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
