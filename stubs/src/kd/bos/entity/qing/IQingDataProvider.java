/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);
}
