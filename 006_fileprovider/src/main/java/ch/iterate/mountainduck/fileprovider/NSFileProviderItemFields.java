/*
 * Bit masks naming item fields. Each constant is a distinct bit, so a set is formed with OR: a
 * rename plus move is Filename | ParentItemIdentifier = 2 | 4 = 6.
 */
package ch.iterate.mountainduck.fileprovider;

public interface NSFileProviderItemFields {
    int NSFileProviderItemContents = 1 << 0;
    int NSFileProviderItemFilename = 1 << 1;
    int NSFileProviderItemParentItemIdentifier = 1 << 2;
    int NSFileProviderItemLastUsedDate = 1 << 3;
    int NSFileProviderItemTagData = 1 << 4;
    int NSFileProviderItemFavoriteRank = 1 << 5;
    int NSFileProviderItemCreationDate = 1 << 6;
    int NSFileProviderItemContentModificationDate = 1 << 7;
    int NSFileProviderItemFileSystemFlags = 1 << 8;
    int NSFileProviderItemExtendedAttributes = 1 << 9;
}
