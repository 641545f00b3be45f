// Stand-in for webMethods Integration Server, the host: `RunService SERVICE [PIPELINE.xml]` runs the
// service "folder:name" on the pipeline read from an IData XML file (an empty one without it) and
// prints the pipeline it returns as IData XML.
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public final class RunService {
  public static void main(String[] args) throws IOException, ServiceException {
    IDataXMLCoder coder = new IDataXMLCoder();
    IData pipeline = args.length > 1 ? coder.readFromFile(new File(args[1])) : IDataFactory.create();
    int colon = args[0].lastIndexOf(':');
    coder.encode(System.out, Service.doInvoke(args[0].substring(0, colon), args[0].substring(colon + 1), pipeline));
    System.out.println();
  }
}
